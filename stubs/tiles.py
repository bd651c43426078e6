#!/usr/bin/env python3
# Stand-in for the map tile server (a renderer is not rebuilt here): answers any /{z}/{x}/{y}.png
# with one plain grey placeholder tile and prints each path it serves.
# Usage: python3 stubs/tiles.py [port]   (port 0 takes a free one; the first line names it)
import http.server, re, struct, sys, zlib


def png(size, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


TILE = png(256, (0xE9, 0xEC, 0xEF))


class Tiles(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if not re.fullmatch(r"/\d+/\d+/\d+\.png", self.path):
            self.send_error(404)
            return
        print(self.path, flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "image/png")
        self.send_header("Content-Length", str(len(TILE)))
        self.end_headers()
        self.wfile.write(TILE)

    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8089), Tiles)
print("tiles on port", server.server_address[1], flush=True)
server.serve_forever()
