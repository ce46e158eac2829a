#!/usr/bin/env python3
"""Stand-in for the app's config server (www.config-host.example), which can't be had here.

Serves stubs/csdnurlthree.html for a GET of csdnurlthree.html, also when asked as an
HTTP proxy with the absolute URL in the request line, and 404 for anything else.
Usage: python3 stubs/config_server.py PORT   (listens on 127.0.0.1)
"""
import http.server
import os
import sys
import urllib.parse

PAGE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "csdnurlthree.html")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if urllib.parse.urlsplit(self.path).path != "/csdnurlthree.html":
            self.send_error(404)
            return
        with open(PAGE, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
