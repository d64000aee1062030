/*
 * Turns an error into a display label, matching ResponseParser's shared error instances by
 * identity before falling back to err_code.
 */
package com.valretix.lib.internal;

public class ServerError extends EmptyHolder {
    public int err_code;
    public String err_detail;

    @Override
    public String toString() {
        if (this == ResponseParser.timeoutError) {
            return "TIMEOUT_ERROR";
        } else if (this == ResponseParser.ioError) {
            return "NETWORK_ERROR";
        } else if (this == ResponseParser.dataError || this == ResponseParser.parseError) {
            return "DATA_ERROR";
        } else if (this == ResponseParser.hotspotError) {
            return "UNAUTHORIZED_PUBLIC_HOT_SPOT_ERROR";
        } else if (this.err_code < 500 || this.err_code > 600) {
            return this.err_detail;
        } else {
            return "SERVER_ERROR";
        }
    }
}
