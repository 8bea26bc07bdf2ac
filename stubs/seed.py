#!/usr/bin/python3
# Stand-in for the other peers of BtDownloader's swarm, for Debian's /usr/bin/python3 with
# python3-libtorrent: seeds one file on 127.0.0.1 only.
# Usage: seed.py FILE PORT [UPLOAD_LIMIT_BYTES_PER_SECOND]
# Prints one line, the file's magnet with &x.pe=127.0.0.1:PORT, then seeds until it is killed.
import os
import sys
import time

import libtorrent as lt

path, port = os.path.abspath(sys.argv[1]), int(sys.argv[2])
limit = int(sys.argv[3]) if len(sys.argv) > 3 else 0
files = lt.file_storage()
lt.add_files(files, path)
torrent = lt.create_torrent(files)
lt.set_piece_hashes(torrent, os.path.dirname(path))
info = lt.torrent_info(torrent.generate())

session = lt.session({'listen_interfaces': '127.0.0.1:%d' % port, 'enable_dht': False,
                      'enable_lsd': False, 'enable_upnp': False, 'enable_natpmp': False})
handle = session.add_torrent({'ti': info, 'save_path': os.path.dirname(path)})
handle.set_upload_limit(limit)
while not handle.status().is_seeding:  # peers that come sooner would be turned away
    time.sleep(0.1)
print('%s&x.pe=127.0.0.1:%d' % (lt.make_magnet_uri(info), port), flush=True)
while True:
    time.sleep(60)
