#!/usr/bin/env python3
"""Stand-in for the hand-held barcode reader (a device, not rebuilt): it lets the program's serial code
run against something that answers like a reader.

It creates a pseudo-terminal, links its slave under a serial port name (default /dev/ttyACM9, listed in
SERIAL_NAMES_LINUX) and answers the program's commands from its own state: the identification of the
model file it is given, a value for every parameter code seeded from that file's defaults, its mode and
its line speed. It reads the line speed the program sets on the port and answers only at its own
current speed, as a real RS232 reader does.

Personalities: 2d, linear, museo (each with a model of resource/ConfigRepository).

It also keeps a user label edit (ULE) memory and the host interface of the museo readers, and captures
images it makes itself (sent by XModem-1K: the 2D reader after $?@CONN, the museo reader after "z").

Its boot loaders take firmware: the linear frames (E... from the host, L... back) after "#+PROG" (or the
museo "$i" in service mode, or a power cycle), checking each data frame's checksum, and the 2D boot menu
after "$?#FF" (ESC shows the menu, "@a" receives the image by XModem-1K, "@b" starts the application).
The state reports the firmware received, so it can be compared with the file sent.

Control on standard input, one command a line:
  scan TEXT      the reader sends TEXT as a scanned code
  trigger        the reader captures an image (and a museo reader in a capture mode says IRDY)
  boot           the reader is switched off and on into its boot loader (as the reset dialog asks)
  state          prints the state (JSON) on standard output
  quit           ends
It prints "READY <port>" when the port is there.
"""
import argparse
import json
import os
import re
import select
import struct
import sys
import termios
import time
import tty
import xml.etree.ElementTree as ET
from urllib.parse import unquote

SOH, STX, EOT, ACK, NAK, CAN = 1, 2, 4, 6, 0x15, 0x18
INTERFACES = ("00", "01", "05", "12", "13", "24", "35", "44", "45")

SPEEDS = {}
for _b in (1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400):
    if hasattr(termios, "B%d" % _b):
        SPEEDS[getattr(termios, "B%d" % _b)] = _b


class Param:
    def __init__(self, node, tables):
        self.name = node.get("name")
        self.type = node.get("type", "")
        self.code = node.get("code", "") + node.get("postCode", "")
        self.default = unquote(node.get("valueEncoded")) if node.get("valueEncoded") else node.get("value", "")
        self.writes = [v.get("write") for v in node.findall("value") if v.get("write")]
        self.length = self._length(node, tables)
        self.fields = (int(node.get("numField", "0")), int(node.get("numAddField", "0")))

    def _length(self, node, tables):
        """Length of the value in a write command, None when it is variable."""
        t, ref = self.type, node.get("tableRef", "")
        if t == "int" and ref.startswith("CodeTable"):
            return len(str(max(0, len(tables.get(ref, [])) - 1)))
        if t == "int":
            return len(str(tables.get(ref, (0, 0))[1]))
        if t == "enum":
            return int(node.get("sizeLen", "1"))
        if t == "char":
            return 2
        if t == "hexInt":
            return int(node.get("sizeLen", "0")) or len(node.get("max", "FF"))
        if t == "stringFilled":
            return int(node.get("maxLen", "0")) * 2
        return None


class Model:
    def __init__(self, path):
        root = ET.parse(path).getroot()
        self.name = root.get("name")
        self.release = root.get("releaseSW")
        tables = {}
        for t in root.iter("codeTable"):
            tables[t.get("name")] = t.findall("element")
        for t in root.iter("table"):
            tables[t.get("name")] = t.findall("element")
        for t in root.iter("integerRangeTable"):
            tables[t.get("name")] = (int(t.get("min")), int(t.get("max")))
        self.params = [Param(p, tables) for p in root.find("parameters").iter("parameter")]
        # a multi parameter is one setting: its code, then its children's values in order
        for m in root.find("parameters").iter("multiParameter"):
            multi, children = Param(m, tables), [Param(c, tables) for c in m.findall("singleParameter")]
            multi.length = sum(c.length for c in children)
            multi.default = "".join(c.default for c in children)
            self.params.append(multi)
        self.by_code = {p.code: p for p in self.params if p.code}
        self.by_name = {p.name: p for p in self.params}
        self.adv = next((p for p in self.params if p.type == "adv"), None)
        # a pack is written as its preCmd and then each child's command (a scan code: modifier, code)
        packs = {k.get("name"): (k.get("preCmd"), [self.by_name[r.get("name")] for r in k.findall("parameterRef")])
                 for k in root.find("parameters").iter("packParameter")}
        self.packs = [k for k in packs.values() if k[0]]
        # a message that sets parameters (or groups of them) to their defaults
        groups = {g.get("name"): [r.get("name") for r in g.findall("parameterRef")] for g in root.iter("groupParameter")}
        self.resets = {}
        for msg in root.iter("message"):
            names = [r.get("name") for r in msg.findall("parameterSetDefault/parameterRef")]
            for g in msg.findall("parameterSetDefault/groupParameterRef"):
                names += groups.get(g.get("name"), [])
            if names and "*" not in names:
                self.resets[msg.get("header")] = sum((packs[n][1] if n in packs else [self.by_name[n]] for n in names), [])
        self.preads = [(p.get("name"), int(p.get("offset")), int(p.get("mask"), 16), p.get("pad"))
                       for p in root.iter("pread") if p.get("mask")]
        # virtual parameters that show another field: value="all.get(&quot;FIELD&quot;)"
        self.virtual = {}
        for v in root.iter("virtualPread"):
            m = re.match(r'all\.get\("(\w+)"\)$', v.get("value", ""))
            if m:
                self.virtual[v.get("name")] = m.group(1)


class Device:
    def __init__(self, personality, model, speed):
        self.personality = personality
        self.model = model
        self.speed = speed
        self.normal_speed = speed
        self.service = False
        self.values = self._defaults()
        self.fields = {}
        if personality == "linear":
            self._seed_fields()
        self.out = []
        self.ule = bytearray(b"ULE2\x00\x02\n\n")
        self.interface = "00"
        self.config_id = "CFG1"
        self.image_ready = False
        self.images = 0
        self.capture_mode = None
        self.xmodem = False
        self.pending_scan = None
        self.data_mode = False
        self.boot = None
        self.firmware = bytearray()

    # --- identification -------------------------------------------------------------------
    def identification(self):
        if self.personality == "linear":
            return "%s Rel %s 2011-05-03" % (self.model.name, self.model.release)
        name, _, sub = self.model.name.partition(" ")
        family = re.sub(r"\d.*", "", name) or name
        return '<device family="%s" name="%s" model="%s" sw_release="%s"/>' % (
            family, name, sub, self.model.release)

    # --- linear memory map ----------------------------------------------------------------
    def _field_value(self, name):
        p = self.model.by_name.get(name)
        if p is None:
            return 0
        v = self.values[p.code]
        return int(v, 16) if p.type == "char" else int(v)

    def _seed_fields(self):
        for name, _, _, _ in self.model.preads:
            if name in self.model.by_name:
                self.fields[name] = self._field_value(name)
        for virt, field in self.model.virtual.items():
            self.fields[field] = self._field_value(virt)

    def dump(self):
        size = max(off for _, off, _, _ in self.model.preads) + 1
        data = [0] * size
        for name, off, mask, _ in self.model.preads:
            shift = (mask & -mask).bit_length() - 1
            data[off] |= (self.fields.get(name, 0) << shift) & mask
        return "".join("%02X" % b for b in data)

    def set_value(self, code, value):
        self.values[code] = value
        if self.personality == "linear":
            p = self.model.by_code[code]
            field = self.model.virtual.get(p.name, p.name)
            self.fields[field] = int(value, 16) if p.type == "char" else int(value)

    def _defaults(self):
        values = {p.code: p.default for p in self.model.params}
        for p in self.model.params:
            # a driver licence of a 2D reader is kept as its DLXnn/DLBnn settings
            if p.type.startswith("DriverLicense") and self.personality != "museo":
                values.update((t[:5], t[5:]) for t in p.default.split())
            # advanced formatting of a museo reader is kept as its T<n>.. settings ($CT1MT00$CT1ML0000...)
            if p.type == "adv" and self.personality == "museo":
                values.pop(p.code)
                values.update(re.findall(r"\$C(T%s..)([^$]*)" % p.code[4:], p.default))
        return values

    def read_value(self, code):
        """A museo reader's value of a code; advanced formatting is read as its settings' commands."""
        adv = self.model.adv
        if adv and code == adv.code:
            return "".join("$C%s%s" % (c, v) for c, v in self.values.items() if c.startswith("T" + code[4:]))
        return self.values.get(code, "")

    def restore_defaults(self):
        self.values = self._defaults()
        if self.personality == "linear":
            self._seed_fields()

    # --- commands -------------------------------------------------------------------------
    def split_settings(self, text):
        """Splits code+value settings of a $+...$- command; the model gives codes and value lengths."""
        pairs, i = [], 0
        codes = sorted(self.model.by_code, key=len, reverse=True)
        while i < len(text):
            if self.model.adv and text.startswith("HB", i):
                i, value = self.adv_setting(text, i)
                pairs.append((self.model.adv.code, value))
                continue
            pack = next((k for k in self.model.packs if text.startswith(k[0], i)), None)
            if pack:
                i += len(pack[0])
                for child in pack[1]:
                    if child.type == "scancode":
                        mod, key = text[i], text[i + 1:i + 3]
                        pairs.append((child.code, key + ("_" + mod if mod != "0" else "")))
                        i += 3
                    else:
                        pairs.append((child.code, text[i:i + child.length]))
                        i += child.length
                continue
            if re.match(r"DL[XB][0-9a-f]{2}", text[i:i + 5]):
                n = 7 + 2 * int(text[i + 5:i + 7]) if text[i + 2] == "X" else 7
                pairs.append((text[i:i + 5], text[i + 5:i + n]))
                i += n
                continue
            code = next((c for c in codes if text.startswith(c, i)), None)
            if code is None:
                break  # not a setting of this model: the rest is ignored
            p = self.model.by_code[code]
            i += len(code)
            if p.length is not None:
                n = p.length
            elif p.type == "string":
                n = 2 + 2 * int(text[i:i + 2])
            else:
                n = next((j for j in range(i + 1, len(text) + 1)
                          if j == len(text) or any(text.startswith(c, j) for c in codes))) - i
            pairs.append((code, text[i:i + n]))
            i += n
        return pairs

    def adv_setting(self, text, i):
        """Reads an advanced formatting command (HB ... HL) at i: where it ends, and the value as the
        reader gives it back (code type, length, first position, match, standard, order, then
        _additional fields and _fields)."""
        pos = [i]

        def take(code, n=None):
            start = pos[0] + len(code)
            if n is None:  # a length digit, then two hex digits a character
                n = 1 + 2 * int(text[start])
            pos[0] = start + n
            return text[start:start + n]
        num_field, num_add = self.model.adv.fields
        ctype, length, match, first = take("HB", 1), take("HC", 2), take("HD"), take("HE", 2)
        fields = []
        for _ in range(int(take("HF", 1))):
            kind = int(take("HG", 1))
            extra = take("", {0: 3, 1: 2, 2: 0, 3: 2}[kind])
            char = extra[:2] if kind in (0, 3) else "01"
            size = extra if kind == 1 else "00"
            include = extra[2] if kind == 0 else "0"
            fields.append("%d%s%s%s%s" % (kind + 1, char, size, take("HH"), include))
        adds = [take(("HI", "HJ")[k]) for k in range(num_add)]
        order = take("", int(take("HK", 1)))
        standard = take("HL", 1)
        value = ctype + length + first + match + standard + order.ljust(num_field + num_add, "0")
        return pos[0], value + "".join("_" + a for a in adds) + "".join("_" + f for f in fields)

    def command(self, line):
        """The reply line to one command line, or None."""
        if line == "$+$!" or (self.personality == "museo" and line == "$*$!"):
            return self.identification()
        if line == "#+PROG" and self.personality != "museo":
            self.enter_boot("linear", self.speed)
            return None
        if line == "$?#FF" and self.personality == "2d":
            self.enter_boot("2d", self.speed)
            return None
        if line in self.model.resets:
            for p in self.model.resets[line]:
                self.values[p.code] = p.default
            return None
        if line == "$?$0":
            return 'PID "0x%04X"' % (0x1234 if self.personality != "museo" else 0x4321)
        if self.personality == "museo":
            return self.museo(line)
        if line == "$?@CONN":
            self.xmodem = True
            return "OK"
        if "$?@DISC" in line:
            self.data_mode = False
            return None
        if line == "$?@GETS":
            return "DATA_READY" if self.pending_scan else "NO_DATA"
        if line == "$?@GETDAT":
            code, self.pending_scan = self.pending_scan or "", None
            return code
        if line.startswith("$?@READ"):
            codes = line[len("$?@READ"):].split()
            return " ".join(c + self.values[c] for c in codes if c in self.values)
        if line.startswith("$+"):
            body = line[2:]
            if body.endswith("$-"):
                body = body[:-2]
            if body == "$*":
                self.restore_defaults()
            elif body == "ZZ0" and self.personality == "linear":
                return "$+ZZ1" + self.dump() + "$-"
            elif body:
                pairs = self.split_settings(body)
                if any(re.match("DL[XB]", c) for c, _ in pairs):  # a driver licence is written whole
                    self.values = {c: v for c, v in self.values.items() if not re.match("DL[XB]", c)}
                for code, value in pairs:
                    self.set_value(code, value)
            return None
        if line == "$-":
            return None
        return "$%"

    def museo(self, line):
        if not self.service and line in ("x", "y", "w"):
            self.capture_mode = line
            self.image_ready = True
            return "IRDY"
        if not self.service and line == "a":
            self.capture_mode = None
            return None
        if not self.service and line.startswith("e"):
            return None
        if line == "$S":
            self.service = True
            self.out.append("$>")
            self.speed = 115200
            return None
        if not self.service:
            return "$%"
        if line == "$R":
            self.service = False
            self.out.append("$>")
            self.speed = self.normal_speed
            return None
        if line == "$a":
            return "$>" + ",".join(c + v for c, v in self.values.items())
        if line.startswith("$c"):
            return "$" + ",".join(">" + self.read_value(item[1:]) for item in line[1:].split(","))
        if line.startswith("$C"):
            for item in line[1:].split(","):
                self.values[item[1:5]] = item[5:]
            return "$>"
        if line in ("$As", "$AS", "$AE"):
            if line == "$AE":
                self.restore_defaults()
            return "$>"
        if line == "$i":
            self.enter_boot("linear", 115200)
            return None
        if line == "$u":
            return "$>" + self.ule.hex().upper() + "FF"
        if line.startswith("$U"):
            addr, data = int(line[2:6], 16), bytes.fromhex(line[10:])
            self.ule[len(self.ule):addr + len(data)] = bytes(max(0, addr + len(data) - len(self.ule)))
            self.ule[addr:addr + len(data)] = data
            return "$>"
        if line == "$r02":
            return "$>"
        if line in ("$hA", "$hU", "$hN"):
            return "$>" + {"$hA": self.interface, "$hU": "24", "$hN": "00"}[line]
        if line.startswith("$HA") or line.startswith("$M"):
            code = line[3:] if line.startswith("$HA") else line[2:]
            if code not in INTERFACES:
                return "$%"
            if line.startswith("$M"):
                self.restore_defaults()
            self.interface = code
            return "$>"
        if line == "$yF":
            return "$>" + self.config_id
        if line.startswith("$YF"):
            self.config_id = line[3:]
            return "$>"
        return "$%"

    # --- boot loaders ---------------------------------------------------------------------
    def enter_boot(self, kind, speed):
        self.boot, self.speed, self.service = kind, speed, False
        self.firmware = bytearray()

    def leave_boot(self, service):
        self.boot, self.service = None, service
        self.speed = 115200 if service else self.normal_speed

    def boot_frames(self, buf, link):
        """Serves the linear boot loader's frames in buf; returns (the answer, the bytes of an unfinished frame)."""
        out = b""
        while self.boot == "linear" and buf:
            if buf[:1] != b"E":
                buf = buf[1:]  # a reset command or noise between frames
                continue
            if len(buf) < 3 or (buf[1:2] == b"k" and len(buf) < 4):
                break
            cmd = buf[1:2]
            if cmd == b"k":
                n = buf[2] | buf[3] << 8
                end = 13 + n
                if len(buf) < end:
                    break
                body, chk = buf[2:8 + n], int.from_bytes(buf[8 + n:12 + n], "little")
                ok = chk == sum(body) & 0xFFFFFFFF and buf[end - 1] == 13
                if ok:
                    self.firmware += buf[8:8 + n]
                out += b"L\x03\x01\x01" + (b"\x06" if ok else b"\x15") + b"\r"
                buf = buf[end:]
                continue
            size = {b"j": 4, b"m": 5}.get(cmd, 3)
            if len(buf) < size:
                break
            frame, buf = buf[:size], buf[size:]
            if cmd == b"i":
                out += b"LB" + (0x1234 if self.personality != "museo" else 0x4321).to_bytes(2, "big") + b"\r"
            elif cmd == b"j":
                link.write(out + b"LA\r")
                out = b""
                self.speed = {0x67: 9600, 0x33: 19200, 0x19: 38400, 0x08: 115200}.get(frame[2], self.speed)
            elif cmd == b"m":
                out += b"L\x06\r"
            elif cmd == b"l":
                out += b"LA\r"
                self.leave_boot(False)
            elif cmd in (b"p", b"q"):
                if cmd == b"q":
                    self.restore_defaults()
                self.leave_boot(self.personality == "museo")
        return out, buf

    def boot_menu(self, buf, link):
        """Serves the 2D boot menu; returns the bytes of an unfinished command."""
        if b"\x1b" in buf:
            link.write(b"\r\nBOOT MENU\r\n@a load firmware\r\n@b start application\r\n")
            buf = buf.replace(b"\x1b", b"")
        if b"@a" in buf:
            link.write(b"CC")
            self.firmware = bytearray(link.receive() or b"")
            buf = bytes(link.buf)
        if b"@b" in buf:
            self.leave_boot(False)
            buf = b""
        return buf

    def image(self):
        """A BMP the reader 'captured': a gradient with a frame and a band that moves with each image."""
        self.images += 1
        w, h = 160, 120
        rows = []
        for y in range(h - 1, -1, -1):
            row = bytearray()
            for x in range(w):
                v = (x + y + 20 * self.images) % 256
                if x < 4 or y < 4 or x >= w - 4 or y >= h - 4:
                    v = 0
                row += bytes((v, v, 255 - v))
            rows.append(bytes(row))
        data = b"".join(rows)
        return (b"BM" + struct.pack("<IHHI", 54 + len(data), 0, 0, 54)
                + struct.pack("<IiiHHIIiiII", 40, w, h, 1, 24, 0, len(data), 2835, 2835, 0, 0) + data)

    def xm_command(self, cmd):
        """The reply (bytes) to a command received by XModem."""
        if cmd == "$?@GETS":
            return b"IMAGE_READY" if self.image_ready else b"NO_IMAGE"
        if cmd == "$?@GETIMG":
            self.image_ready = False
            return self.image()
        if cmd == "$?@ENIM":
            self.image_ready = True
        return b"OK"

    def state(self):
        return {"personality": self.personality, "speed": self.speed, "service": self.service,
                "values": self.values, "dump": self.dump() if self.personality == "linear" else None,
                "ule": self.ule.hex().upper(), "interface": self.interface, "images": self.images,
                "boot": self.boot, "firmware": self.firmware.hex().upper()}


def crc16(data):
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
        crc &= 0xFFFF
    return crc


class Link:
    """The pty master with reads that wait, for the XModem exchanges."""

    def __init__(self, fd, dev):
        self.fd, self.dev, self.buf = fd, dev, bytearray()

    def read(self, timeout):
        """One byte, or None after timeout seconds (control lines on stdin are served meanwhile)."""
        end = time.time() + timeout
        while not self.buf:
            left = end - time.time()
            if left <= 0:
                return None
            ready, _, _ = select.select([self.fd, sys.stdin], [], [], left)
            if sys.stdin in ready:
                control(self.dev, self.fd, sys.stdin.readline())
            if self.fd in ready:
                self.buf += os.read(self.fd, 4096)
        b = self.buf[0]
        del self.buf[0]
        return b

    def write(self, data):
        os.write(self.fd, bytes(data))

    def receive(self):
        """An XModem transfer from the host; returns its data, or None when the host leaves ($?@DISC)."""
        data, text, last_c = bytearray(), bytearray(), 0
        expected = 1
        while True:
            if expected == 1 and time.time() - last_c > 1:
                self.write(b"C")
                last_c = time.time()
            b = self.read(0.2)
            if b is None:
                continue
            if b in (SOH, STX):
                size = 128 if b == SOH else 1024
                block = bytes(self.read(2) for _ in range(size + 4))
                num, inv, payload, crc = block[0], block[1], block[2:size + 2], block[size + 2:]
                if num == (255 - inv) and crc == bytes(((crc16(payload) >> 8) & 0xFF, crc16(payload) & 0xFF)):
                    if num == expected & 0xFF:
                        data += payload
                        expected += 1
                    self.write(bytes((ACK,)))
                else:
                    self.write(bytes((NAK,)))
            elif b == EOT and expected > 1:
                self.write(bytes((ACK,)))
                return bytes(data)
            elif expected == 1:
                text.append(b)
                if b"$?@DISC" in text:
                    return None
                if b"$?@ENDA" in text:
                    return "ENDA"  # the 2D terminal: data mode, polled with $?@GETS

    def send(self, data, size):
        """Sends data by XModem (blocks of size bytes, padded) once the host asks with 'C'."""
        data = bytes(data) + bytes(size - len(data) % size)
        deadline = time.time() + 20
        while True:
            b = self.read(1)
            if b == ord("C"):
                break
            if time.time() > deadline:
                return False
        for n in range(len(data) // size):
            payload = data[n * size:(n + 1) * size]
            crc = crc16(payload)
            block = bytes((SOH if size == 128 else STX, (n + 1) & 0xFF, 255 - ((n + 1) & 0xFF))) + payload
            for _ in range(10):
                self.write(block + bytes((crc >> 8, crc & 0xFF)))
                b = self.read(5)
                while b == ord("C"):
                    b = self.read(5)
                if b == ACK:
                    break
            else:
                return False
        for _ in range(10):
            self.write(bytes((EOT,)))
            if self.read(5) == ACK:
                return True
        return False


def control(dev, master, ctl):
    """A control line from standard input."""
    if not ctl or ctl.strip() == "quit":
        raise SystemExit(0)
    if ctl.startswith("scan "):
        code = ctl[5:].rstrip("\n")
        dev.pending_scan = code
        if not dev.data_mode:
            os.write(master, code.encode("latin-1") + b"\r")
    elif ctl.strip() == "trigger":
        dev.image_ready = True
        if dev.personality == "museo" and dev.capture_mode in ("y", "w"):
            os.write(master, b"IRDY\r")
    elif ctl.strip() == "boot":
        dev.enter_boot("linear", 115200 if dev.personality == "museo" else 9600)
    elif ctl.strip() == "state":
        print(json.dumps(dev.state()), flush=True)


def main():
    ap = argparse.ArgumentParser(description="hand-held reader stand-in")
    ap.add_argument("--personality", choices=("2d", "linear", "museo"), required=True)
    ap.add_argument("--model", required=True, help="the model file (config_*.xml) of the personality")
    ap.add_argument("--port", default="/dev/ttyACM9", help="the name linked to the pseudo-terminal")
    ap.add_argument("--speed", type=int, default=9600)
    args = ap.parse_args()

    dev = Device(args.personality, Model(args.model), args.speed)
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.port):
        os.unlink(args.port)
    os.symlink(os.ttyname(slave), args.port)
    print("READY " + args.port, flush=True)

    buf = b""
    try:
        while True:
            ready, _, _ = select.select([master, sys.stdin], [], [])
            if sys.stdin in ready:
                control(dev, master, sys.stdin.readline())
            if master in ready:
                data = os.read(master, 4096)
                line_speed = SPEEDS.get(termios.tcgetattr(master)[5])
                if line_speed != dev.speed:
                    if os.environ.get("HHR_DEVICE_DEBUG"):
                        sys.stderr.write("device (at %s) <- %r at %s\n" % (dev.speed, data, line_speed))
                    continue  # garbage at another speed
                buf += data
                if dev.boot == "linear":
                    out, buf = dev.boot_frames(buf, Link(master, dev))
                    os.write(master, out)
                elif dev.boot == "2d":
                    buf = dev.boot_menu(buf, Link(master, dev))
                if dev.personality == "museo" and not dev.boot:
                    buf = buf.replace(b"\n", b"\r")  # a museo reader ends a command at CR or LF
                while b"\r" in buf and not dev.boot:
                    raw, buf = buf.split(b"\r", 1)
                    line = raw.decode("latin-1").strip()
                    if os.environ.get("HHR_DEVICE_DEBUG"):
                        sys.stderr.write("device <- %r\n" % line)
                    # 'C's left over from an XModem exchange (the host asks for blocks with 'C')
                    if len(line) > 1 and line[0] == "C" and line.lstrip("C")[:1] in ("$", "x", "y", "w", "a", "z", "e", "#"):
                        line = line.lstrip("C")
                    if not line:
                        continue
                    if dev.personality == "museo" and line == "z":
                        Link(master, dev).send(dev.image(), 1024)
                        continue
                    reply = dev.command(line)
                    if dev.boot:
                        buf = b""  # the rest of the reset command
                    out = dev.out + ([reply] if reply is not None else [])
                    dev.out = []
                    if out:
                        os.write(master, "".join(r + "\r" for r in out).encode("latin-1"))
                    if dev.xmodem:
                        # XModem-1K commands until the host leaves with $?@DISC
                        link = Link(master, dev)
                        while True:
                            data = link.receive()
                            if data is None or data == "ENDA":
                                dev.data_mode = data == "ENDA"
                                break
                            cmd = data.split(b"\r")[0].decode("latin-1")
                            reply = dev.xm_command(cmd)
                            link.send(reply, 1024 if len(reply) > 128 else 128)
                        dev.xmodem = False
                        buf = bytes(link.buf)
    finally:
        if os.path.islink(args.port):
            os.unlink(args.port)


if __name__ == "__main__":
    main()
