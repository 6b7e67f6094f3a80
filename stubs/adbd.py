#!/usr/bin/env python3
"""Stand-in for a TV's adb daemon (the device can't be had here): a plain replacement that speaks
adb's framing over TCP (CNXN, AUTH with the key prompt a TV user answers, OPEN, WRTE, OKAY, CLSE),
keeps the APK installed on it and answers the shell commands the app sends from what it holds.

    python3 stubs/adbd.py --port 5555 --data /tmp/tv-adb [--installed some.apk]

The TV user's side is this terminal: a phone's new key prints "allow?" and waits for y or n on
stdin; an allowed key is remembered in the data folder, so later connections need no prompt.
"""
import argparse, base64, hashlib, json, os, re, socket, struct, sys, threading, zipfile, io

A_CNXN, A_AUTH, A_OPEN, A_OKAY, A_CLSE, A_WRTE = (struct.unpack("<I", s)[0] for s in (b"CNXN", b"AUTH", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
AUTH_TOKEN, AUTH_SIGNATURE, AUTH_RSAPUBLICKEY = 1, 2, 3
SHA1_DIGEST_INFO = bytes.fromhex("3021300906052b0e03021a05000414")
prompt_lock = threading.Lock()


def send(sock, cmd, arg0, arg1, data=b""):
    sock.sendall(struct.pack("<6I", cmd, arg0, arg1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff) + data)


def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        part = sock.recv(n - len(buf))
        if not part:
            raise EOFError
        buf += part
    return buf


def recv(sock):
    cmd, arg0, arg1, length, _, magic = struct.unpack("<6I", recv_exact(sock, 24))
    if magic != cmd ^ 0xffffffff:
        raise EOFError
    return cmd, arg0, arg1, recv_exact(sock, length) if length else b""


def parse_key(text):
    """adb's public key: base64 of a 524-byte struct (modulus words, R^2, exponent) and a name."""
    raw = base64.b64decode(text.split(b"\0")[0].split(b" ")[0])
    words = struct.unpack("<I", raw[:4])[0]
    n = int.from_bytes(raw[8:8 + 4 * words], "little")
    e = struct.unpack("<I", raw[8 + 8 * words:12 + 8 * words])[0]
    return n, e


def verify(key, token, sig):
    n, e = key
    size = (n.bit_length() + 7) // 8
    m = pow(int.from_bytes(sig, "big"), e, n).to_bytes(size, "big")
    body = SHA1_DIGEST_INFO + token
    return m == b"\0\1" + b"\xff" * (size - len(body) - 3) + b"\0" + body


def axml_manifest(data):
    """package, versionCode and versionName of a binary AndroidManifest.xml."""
    pos, strings, found = 8, [], {}
    while pos + 8 <= len(data):
        ctype, hsize, csize = struct.unpack("<HHI", data[pos:pos + 8])
        if ctype == 0x0001:  # string pool
            count, _, flags, start = struct.unpack("<IIII", data[pos + 8:pos + 24])
            offs = struct.unpack("<%dI" % count, data[pos + hsize:pos + hsize + 4 * count])
            for o in offs:
                p = pos + start + o
                if flags & 0x100:  # UTF-8: char count, byte count, bytes
                    p += 2 if data[p] & 0x80 else 1
                    blen = data[p] if not data[p] & 0x80 else ((data[p] & 0x7f) << 8) | data[p + 1]
                    p += 2 if data[p] & 0x80 else 1
                    strings.append(data[p:p + blen].decode("utf-8", "replace"))
                else:
                    clen = struct.unpack("<H", data[p:p + 2])[0]
                    strings.append(data[p + 2:p + 2 + 2 * clen].decode("utf-16-le", "replace"))
        elif ctype == 0x0102:  # start element
            name = struct.unpack("<I", data[pos + 20:pos + 24])[0]
            astart, asize, acount = struct.unpack("<HHH", data[pos + 24:pos + 30])
            if strings[name] == "manifest":
                for i in range(acount):
                    a = pos + 16 + astart + i * asize
                    _, aname, raw, _, _, dtype, value = struct.unpack("<IIIHBBI", data[a:a + 20])
                    key = strings[aname]
                    found[key] = strings[raw] if raw != 0xffffffff else (value if dtype in (0x10, 0x11) else strings[value])
                return found
        pos += csize
    return found


def read_apk(blob):
    """(package, versionCode, versionName, signer) of an APK, or None when it is not one."""
    try:
        z = zipfile.ZipFile(io.BytesIO(blob))
        m = axml_manifest(z.read("AndroidManifest.xml"))
        certs = sorted(n for n in z.namelist() if re.match(r"META-INF/.*\.(RSA|DSA|EC)$", n))
        signer = hashlib.sha256(b"".join(z.read(n) for n in certs)).hexdigest() if certs else "unsigned"
        return m["package"], int(m.get("versionCode", 0)), str(m.get("versionName", "")), signer
    except Exception:
        return None


class Tv:
    def __init__(self, data):
        self.data = data
        os.makedirs(os.path.join(data, "apps"), exist_ok=True)
        self.state_file = os.path.join(data, "state.json")
        self.state = json.load(open(self.state_file)) if os.path.exists(self.state_file) else {"keys": [], "appops": {}, "whitelist": [], "ime": []}
        self.lock = threading.Lock()

    def save(self):
        json.dump(self.state, open(self.state_file, "w"))

    def installed(self, pkg):
        path = os.path.join(self.data, "apps", pkg + ".apk")
        return read_apk(open(path, "rb").read()) if os.path.exists(path) else None

    def install(self, blob):
        apk = read_apk(blob)
        if apk is None:
            return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse APK]"
        old = self.installed(apk[0])
        if old and old[3] != apk[3]:
            return "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package %s signatures do not match previously installed version; ignoring!]" % apk[0]
        if old and old[1] > apk[1]:
            return "Failure [INSTALL_FAILED_VERSION_DOWNGRADE]"
        open(os.path.join(self.data, "apps", apk[0] + ".apk"), "wb").write(blob)
        print("installed %s %s (%d)" % (apk[0], apk[2], apk[1]), flush=True)
        return "Success"

    def shell(self, cmd):
        with self.lock:
            w = cmd.split()
            if w[:2] == ["dumpsys", "package"] and len(w) == 3:
                apk = self.installed(w[2])
                return "Packages:\n  Package [%s]\n    versionCode=%d\n    versionName=%s\n" % (w[2], apk[1], apk[2]) if apk else ""
            if w[:2] == ["appops", "set"] and len(w) == 5:
                self.state["appops"].setdefault(w[2], {})[w[3]] = w[4]; self.save()
                return ""
            if w[:2] == ["appops", "get"] and len(w) == 3:
                return "".join("%s: %s\n" % kv for kv in sorted(self.state["appops"].get(w[2], {}).items()))
            if w[:3] == ["dumpsys", "deviceidle", "whitelist"] and len(w) == 4 and w[3][:1] == "+":
                if w[3][1:] not in self.state["whitelist"]:
                    self.state["whitelist"].append(w[3][1:]); self.save()
                return "Added: %s\n" % w[3][1:]
            if w[:2] == ["ime", "enable"] and len(w) == 3:
                if w[2] not in self.state["ime"]:
                    self.state["ime"].append(w[2]); self.save()
                print("ime enabled %s" % w[2], flush=True)
                return "Input method %s: now enabled\n" % w[2]
            if w[:2] == ["ime", "set"] and len(w) == 3:
                print("ime set %s" % w[2], flush=True)
                return "Input method %s selected for user #0\n" % w[2]
            return "/system/bin/sh: %s: inaccessible or not found\n" % (w[0] if w else "")


def serve(conn, tv):
    try:
        cmd, _, _, _ = recv(conn)
        if cmd != A_CNXN:
            return
        token = os.urandom(20)
        send(conn, A_AUTH, AUTH_TOKEN, 0, token)
        while True:
            cmd, arg0, _, data = recv(conn)
            if cmd != A_AUTH:
                continue
            if arg0 == AUTH_SIGNATURE and any(verify(tuple(k), token, data) for k in tv.state["keys"]):
                break
            if arg0 == AUTH_RSAPUBLICKEY:
                key = parse_key(data)
                with prompt_lock:
                    print("allow? a phone asks to connect, key %s (y/n)" % hashlib.md5(data).hexdigest(), flush=True)
                    answer = sys.stdin.readline().strip().lower()
                if answer.startswith("y"):
                    tv.state["keys"].append(list(key)); tv.save()
                    break
            token = os.urandom(20)
            send(conn, A_AUTH, AUTH_TOKEN, 0, token)
        send(conn, A_CNXN, 0x01000001, 256 * 1024, b"device::ro.product.name=tv;\0")
        next_id = 1
        while True:
            cmd, arg0, arg1, data = recv(conn)
            if cmd != A_OPEN:
                continue
            local, remote = next_id, arg0
            next_id += 1
            service = data.rstrip(b"\0").decode()
            if not service.startswith("exec:"):
                send(conn, A_CLSE, 0, remote)
                continue
            send(conn, A_OKAY, local, remote)
            command = service[5:]
            m = re.fullmatch(r"cmd package install -r -S (\d+)", command)
            if m:
                size, blob = int(m.group(1)), b""
                while len(blob) < size:
                    cmd, _, _, data = recv(conn)
                    if cmd == A_WRTE:
                        blob += data
                        send(conn, A_OKAY, local, remote)
                out = tv.install(blob) + "\n"
            else:
                out = tv.shell(command)
            if out:
                send(conn, A_WRTE, local, remote, out.encode())
            send(conn, A_CLSE, local, remote)
    except (EOFError, OSError):
        pass
    finally:
        conn.close()


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=5555)
    ap.add_argument("--data", required=True, help="folder that holds the TV's installed apps and allowed keys")
    ap.add_argument("--installed", help="an APK the TV holds from the start")
    a = ap.parse_args()
    tv = Tv(a.data)
    if a.installed:
        print(tv.install(open(a.installed, "rb").read()), flush=True)
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", a.port))
    srv.listen(4)
    print("listening on %d" % srv.getsockname()[1], flush=True)
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve, args=(conn, tv), daemon=True).start()


if __name__ == "__main__":
    main()
