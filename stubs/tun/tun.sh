#!/bin/sh
# Stand-in for the tunnel interface that the device's system brings up for the app's VPN: the hotspot bridge
# (bg/ModemVpnHotspotForwarder) looks it up with java.net.NetworkInterface. It makes tun0, up, with the VPN's
# client address 172.19.0.1/30, holds it open while the command given runs, then lets it go. Run it in a private
# network namespace, which needs no root and leaves this machine's network alone:
#     unshare -rn stubs/tun/tun.sh COMMAND [ARG ...]
ip link set lo up
python3 -c "import fcntl, struct, os, time
fd = os.open('/dev/net/tun', os.O_RDWR)
fcntl.ioctl(fd, 0x400454ca, struct.pack('16sH', b'tun0', 0x1001))  # TUNSETIFF: tun0, IFF_TUN | IFF_NO_PI
time.sleep(1e9)" &
sleep 1
ip addr add 172.19.0.1/30 dev tun0 && ip link set tun0 up
"$@"
status=$?
kill $!
exit $status
