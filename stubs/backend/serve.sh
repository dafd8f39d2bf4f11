#!/bin/bash
# Stand-in for the shop's backend, which can't be had here. Python's http.server serves this
# folder on this machine at the address that url_index and url_updata (res/values/strings.xml)
# name: the back office page index.html, the update record updata.json and the package that it
# names, renvevo.apk.
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind 127.0.0.1
