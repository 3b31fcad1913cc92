#!/usr/bin/env python3
"""Swaps two resource type ids in the resources.arsc of an aapt package.

R.java numbers the types in aapt2's order (anim is 0x7f01, attr 0x7f03), while Debian's aapt
insists on attr being type 1. The build therefore pins anim to 3 and an attr to 1 in public.xml,
and this script swaps the two ids back: the type chunks' ids and the names in the type string
pool. Nothing in res/ refers to either type, so no value needs changing.

usage: arsc_types.py PACKAGE.ap_ ID_A ID_B
"""
import struct, sys, zipfile, os

def swap(arsc, a, b):
    data = bytearray(arsc)
    pos = struct.unpack_from('<H', data, 2)[0]          # after the table header
    while pos < len(data):
        ctype, hsize, size = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0200:                              # package
            type_strings = struct.unpack_from('<I', data, pos + 8 + 4 + 256)[0]
            sp = pos + type_strings                      # the type string pool: swap two offsets
            sp_hsize, = struct.unpack_from('<H', data, sp + 2)
            off_a, off_b = sp + sp_hsize + 4 * (a - 1), sp + sp_hsize + 4 * (b - 1)
            va, vb = data[off_a:off_a + 4], data[off_b:off_b + 4]
            data[off_a:off_a + 4], data[off_b:off_b + 4] = vb, va
            cpos = pos + hsize
            while cpos < pos + size:                     # type spec and type chunks carry the id
                c_type, c_hsize, c_size = struct.unpack_from('<HHI', data, cpos)
                if c_type in (0x0201, 0x0202):
                    tid = data[cpos + 8]
                    data[cpos + 8] = b if tid == a else a if tid == b else tid
                cpos += c_size
        pos += size
    return bytes(data)

def main(apk, a, b):
    tmp = apk + '.tmp'
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for item in zin.infolist():
            content = zin.read(item.filename)
            if item.filename == 'resources.arsc':
                content = swap(content, a, b)
            zout.writestr(item, content)
    os.replace(tmp, apk)

if __name__ == '__main__':
    main(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]))
