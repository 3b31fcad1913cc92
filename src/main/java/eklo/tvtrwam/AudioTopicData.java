/*
 * Holds one audio topic's id, name, link and description, set either after the empty constructor
 * or all at once through the full constructor.
 */
package eklo.tvtrwam;

public class AudioTopicData {
    public int topicId;
    public String topicName;
    public String topicLink;
    public String topicDescription;

    public AudioTopicData()
    {
    }

    public AudioTopicData(int topicId, String topicName, String topicLink, String topicDescription)
    {
        this.topicId = topicId;
        this.topicName = topicName;
        this.topicLink = topicLink;
        this.topicDescription = topicDescription;
    }

}
