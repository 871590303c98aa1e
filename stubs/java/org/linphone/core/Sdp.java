/* Stand-in for the Linphone SDK's SDP offer/answer, see README: the stand-in's own small SDP writer and reader. */
package org.linphone.core;

final class Sdp {
    String address;
    int audioPort = -1;
    int videoPort = -1;
    MediaDirection audioDirection = MediaDirection.SendRecv;
    MediaDirection videoDirection = MediaDirection.SendRecv;
    PayloadType audioPayload;
    PayloadType videoPayload;

    /** Writes an SDP body; a videoPort of -1 leaves the video m-line out, 0 refuses video. */
    static String write(String ip, long version, int audioPort, MediaDirection audioDirection, int videoPort,
                        MediaDirection videoDirection) {
        // The offer always lists PCMU with telephone-event and, when video is present, only VP8,
        // over IPv4 and RTP/AVP, while the SDK lists its enabled codecs.
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\no=- 1 ").append(version).append(" IN IP4 ").append(ip)
                .append("\r\ns=Talk\r\nc=IN IP4 ").append(ip).append("\r\nt=0 0\r\n")
                .append("m=audio ").append(audioPort).append(" RTP/AVP 0 101\r\n")
                .append("a=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n")
                .append("a=").append(attribute(audioDirection)).append("\r\n");
        if (videoPort >= 0) {
            sdp.append("m=video ").append(videoPort).append(" RTP/AVP 96\r\na=rtpmap:96 VP8/90000\r\n")
                    .append("a=").append(attribute(videoDirection)).append("\r\n");
        }
        return sdp.toString();
    }

    static Sdp read(String body) {
        Sdp sdp = new Sdp();
        MediaDirection sessionDirection = MediaDirection.SendRecv;
        String media = null;
        String payload = null;
        for (String line : body.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("c=")) {
                sdp.address = line.substring(line.lastIndexOf(' ') + 1);
            } else if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                media = parts[0];
                // Only the first payload number of each m-line is used, so a peer that lists
                // several codecs is held to its first; the SDK matches against the whole list.
                payload = parts.length > 3 ? parts[3] : null;
                int port = Integer.parseInt(parts[1]);
                if ("audio".equals(media)) {
                    sdp.audioPort = port;
                    sdp.audioDirection = sessionDirection;
                    sdp.audioPayload = staticPayload(payload);
                } else if ("video".equals(media)) {
                    sdp.videoPort = port;
                    sdp.videoDirection = sessionDirection;
                }
            } else if (line.startsWith("a=rtpmap:" + payload + " ")) {
                String[] codec = line.substring(line.indexOf(' ') + 1).split("/");
                PayloadType type = new PayloadType(codec[0], codec.length > 1 ? Integer.parseInt(codec[1]) : 0);
                if ("audio".equals(media)) {
                    sdp.audioPayload = type;
                } else if ("video".equals(media)) {
                    sdp.videoPayload = type;
                }
            } else if (line.startsWith("a=")) {
                MediaDirection direction = direction(line.substring(2));
                if (direction == null) {
                    continue;
                }
                if (media == null) {
                    sessionDirection = direction;
                } else if ("audio".equals(media)) {
                    sdp.audioDirection = direction;
                } else if ("video".equals(media)) {
                    sdp.videoDirection = direction;
                }
            }
        }
        return sdp;
    }

    /** The direction one side gets when it wants ours and the other side offers or answers theirs. */
    static MediaDirection combine(MediaDirection ours, MediaDirection theirs) {
        boolean send = sends(ours) && receives(theirs);
        boolean receive = receives(ours) && sends(theirs);
        return send ? (receive ? MediaDirection.SendRecv : MediaDirection.SendOnly)
                : (receive ? MediaDirection.RecvOnly : MediaDirection.Inactive);
    }

    static boolean sends(MediaDirection direction) {
        return direction == MediaDirection.SendRecv || direction == MediaDirection.SendOnly;
    }

    static boolean receives(MediaDirection direction) {
        return direction == MediaDirection.SendRecv || direction == MediaDirection.RecvOnly;
    }

    private static PayloadType staticPayload(String number) {
        if ("0".equals(number)) {
            return new PayloadType("PCMU", 8000);
        }
        return "8".equals(number) ? new PayloadType("PCMA", 8000) : null;
    }

    private static String attribute(MediaDirection direction) {
        return direction.name().toLowerCase();
    }

    private static MediaDirection direction(String attribute) {
        for (MediaDirection direction : MediaDirection.values()) {
            if (direction != MediaDirection.Invalid && attribute(direction).equals(attribute)) {
                return direction;
            }
        }
        return null;
    }
}
