#!/usr/bin/env python3
# Writes demo.rtcm, the RTCM 3 stream of the caster replacement (Caster.java): one epoch of frames
# 1005 (station ARP), 1074 (GPS MSM4), 1084 (GLONASS MSM4), 1230 (GLONASS biases), 1021 and 1023
# (transformation to a local datum), each with a valid CRC-24Q. Made by this project for its tests.
import math, os, sys


class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, width):
        value &= (1 << width) - 1
        self.bits += [(value >> (width - 1 - i)) & 1 for i in range(width)]
        return self

    def text(self, s):
        self.put(len(s), 5)
        for c in s.encode():
            self.put(c, 8)
        return self

    def bytes(self):
        bits = self.bits + [0] * (-len(self.bits) % 8)
        return bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


def crc24q(data):
    crc = 0
    for b in data:
        crc ^= b << 16
        for _ in range(8):
            crc <<= 1
            if crc & 0x1000000:
                crc ^= 0x1864CFB
    return crc & 0xFFFFFF


def frame(payload):
    head = bytes([0xD3, len(payload) >> 8 & 3, len(payload) & 0xFF]) + payload
    return head + crc24q(head).to_bytes(3, "big")


STATION = 2101
a, f = 6378137.0, 1 / 298.257222101
lat, lon, h = math.radians(52.5), math.radians(13.4), 100.0
e2 = f * (2 - f)
n = a / math.sqrt(1 - e2 * math.sin(lat) ** 2)
xyz = [(n + h) * math.cos(lat) * math.cos(lon), (n + h) * math.cos(lat) * math.sin(lon), (n * (1 - e2) + h) * math.sin(lat)]

m1005 = Bits().put(1005, 12).put(STATION, 12).put(0, 6).put(1, 1).put(1, 1).put(0, 1).put(0, 1)
m1005.put(round(xyz[0] * 1e4), 38).put(0, 1).put(0, 1).put(round(xyz[1] * 1e4), 38).put(0, 2).put(round(xyz[2] * 1e4), 38)


def msm4(number, epoch, prn, sig):
    b = Bits().put(number, 12).put(STATION, 12).put(epoch, 30).put(0, 1).put(0, 3).put(0, 7)
    b.put(0, 2).put(0, 2).put(0, 1).put(0, 3).put(1 << (64 - prn), 64).put(1 << (32 - sig), 32).put(1, 1)
    b.put(72, 8).put(512, 10)                                  # rough range 72.5 ms
    b.put(100, 15).put(-200, 22).put(15, 4).put(0, 1).put(45, 6)  # fine ranges, lock, CNR 45 dB-Hz
    return b


m1074 = msm4(1074, 345600000, 5, 2)
m1084 = msm4(1084, 7 << 27 | 10800000, 3, 2)
m1230 = Bits().put(1230, 12).put(STATION, 12).put(1, 1).put(0, 3).put(0, 4)
m1021 = Bits().put(1021, 12).text("ETRS89").text("DHDN").put(1, 8).put(0b0000000100, 10).put(0, 5).put(1, 4)
m1021.put(0, 2).put(round(51.0 * 3600 / 2), 19).put(round(10.5 * 3600 / 2), 20).put(600, 14).put(600, 14)
m1021.put(-598100, 23).put(-73700, 23).put(-418200, 23).put(-202000, 32).put(-45000, 32).put(2455000, 32)
m1021.put(-6700, 25).put(0, 24).put(0, 25).put(0, 24).put(0, 25).put(1, 3).put(1, 3)
m1023 = Bits().put(1023, 12).put(1, 8).put(1, 1).put(1, 1).put(round(51.0 * 3600 / 0.5), 21).put(round(10.5 * 3600 / 0.5), 22)
m1023.put(120, 12).put(120, 12).put(0, 8).put(0, 8).put(0, 15)
for _ in range(16):
    m1023.put(0, 9).put(0, 9).put(0, 9)
m1023.put(0, 2).put(0, 2).put(1, 3).put(1, 3).put(60000, 16)

out = os.path.join(os.path.dirname(os.path.abspath(sys.argv[0])), "demo.rtcm")
with open(out, "wb") as file:
    for m in (m1005, m1074, m1084, m1230, m1021, m1023):
        file.write(frame(m.bytes()))
