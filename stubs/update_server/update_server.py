#!/usr/bin/env python3
"""Stand-in for the program's update server (a server that cannot be had here).

It answers the two requests the program's Updater makes, on the loopback address, from a folder it is
given (the folder mirrors the program's working folder: resource/..., installer/...):

  POST <base>/update/<version>  directory=DIR[&file=NAME]
      -> <fileSet reqDir="DIR/"><file name="NAME" md5="..." size="..."/>...</fileSet>
         every file under DIR (or only NAME), with the MD5 and size computed from the file itself
  POST <base>/get/<version>     file=DIR/NAME
      -> the bytes of that file

updaterBaseUrl and updaterGetUrl in resource/application.properties point at it.
Usage: python3 update_server.py --root FOLDER [--port 8089]
"""
import argparse
import hashlib
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from xml.sax.saxutils import quoteattr


def inside(root, rel):
    path = os.path.realpath(os.path.join(root, rel))
    return path if path == root or path.startswith(root + os.sep) else None


class Handler(BaseHTTPRequestHandler):
    root = "."

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True)
        value = lambda k: form.get(k, [""])[0]
        if "/update/" in self.path:
            self.file_set(value("directory").strip("/"), value("file"))
        elif "/get/" in self.path:
            self.send_file(value("file"))
        else:
            self.send_error(404)

    def file_set(self, directory, only):
        base = inside(self.root, directory)
        entries = []
        if base and os.path.isdir(base):
            for dirpath, _, files in os.walk(base):
                for f in sorted(files):
                    path = os.path.join(dirpath, f)
                    name = os.path.relpath(path, base).replace(os.sep, "/")
                    if only and name != only:
                        continue
                    with open(path, "rb") as fh:
                        md5 = hashlib.md5(fh.read()).hexdigest()
                    entries.append('<file name=%s md5="%s" size="%d"/>'
                                   % (quoteattr(name), md5, os.path.getsize(path)))
        body = ('<?xml version="1.0" encoding="UTF-8"?>\n<fileSet reqDir=%s>%s</fileSet>\n'
                % (quoteattr(directory + "/"), "".join(entries))).encode("utf-8")
        self.reply(body, "text/xml")

    def send_file(self, rel):
        path = inside(self.root, rel)
        if not path or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as fh:
            self.reply(fh.read(), "application/octet-stream")

    def reply(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("update server: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser(description="update server stand-in")
    ap.add_argument("--root", required=True)
    ap.add_argument("--port", type=int, default=8089)
    args = ap.parse_args()
    Handler.root = os.path.realpath(args.root)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("READY %d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
