/*
 * Data holder that Gson fills from the decrypted config JSON; ConfigLoader reads only pf, and
 * toString prints all three fields in one bracketed line.
 */
package com.valretix.lib.config;

import com.valretix.lib.internal.EmptyHolder;

/**
 * @描述: 配置文件
 */
public class InitConfig extends EmptyHolder {
    public int pf;
    public boolean fake;
    public String down_url;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[pf=").append(pf)
                .append(", fake=").append(fake)
                .append(", down_url=").append(down_url)
                .append("]");
        return sb.toString();
    }
}
