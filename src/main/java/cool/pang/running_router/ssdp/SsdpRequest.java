/*
 * Builds the M-SEARCH text with CRLF line ends and an empty line closing the header block. Under
 * SSDP, MX 3 asks devices to answer within three seconds.
 */
package cool.pang.running_router.ssdp;

/**
 * SSDP 发现请求（M-SEARCH）的报文文本，ST 行由调用者给出，例如 "ST:ssdp:all"。
 */
public class SsdpRequest {
    private final String stLine;

    public SsdpRequest(String stLine) {
        this.stLine = stLine;
    }

    @Override
    public String toString() {
        return "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + stLine + "\r\n"
                + "\r\n";
    }
}
