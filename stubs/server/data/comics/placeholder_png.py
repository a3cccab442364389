#!/usr/bin/env python3
"""Writes plain placeholder PNG images: one solid colour each (optionally a second colour in a
centred rectangle), so sample comics and the player's own art have something to show.
Usage: placeholder_png.py OUT.png WIDTH HEIGHT RRGGBB [RRGGBB-inner]"""
import struct, sys, zlib

def png(path, w, h, rgb, inner=None):
    rows = []
    for y in range(h):
        row = bytearray(b'\x00')
        for x in range(w):
            c = rgb
            if inner and w // 4 <= x < w - w // 4 and h // 4 <= y < h - h // 4:
                c = inner
            row += bytes(c)
        rows.append(bytes(row))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)

if __name__ == '__main__':
    hexc = lambda s: tuple(int(s[i:i + 2], 16) for i in (0, 2, 4))
    png(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), hexc(sys.argv[4]),
        hexc(sys.argv[5]) if len(sys.argv) > 5 else None)
