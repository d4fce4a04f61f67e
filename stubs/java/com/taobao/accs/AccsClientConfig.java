// Stand-in for the Taobao ACCS SDK (com.taobao.accs.AccsClientConfig), which no registry serves: the
// settings a client is created with.
package com.taobao.accs;

public class AccsClientConfig {
    private final String appKey;
    private final int configEnv;
    private final String tag;
    private final String inappHost;
    private final String channelHost;
    private final boolean keepAlive;

    private AccsClientConfig(Builder builder) {
        appKey = builder.appKey;
        configEnv = builder.configEnv;
        tag = builder.tag;
        inappHost = builder.inappHost;
        channelHost = builder.channelHost;
        keepAlive = builder.keepAlive;
    }

    String getAppKey() {
        return appKey;
    }

    String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "AccsClientConfig{appKey=" + appKey + ", env=" + configEnv + ", tag=" + tag
                + ", inappHost=" + inappHost + ", channelHost=" + channelHost + ", keepAlive=" + keepAlive + "}";
    }

    public static class Builder {
        private String appKey;
        private int configEnv;
        private String tag = "default";
        private String inappHost;
        private String channelHost;
        private boolean keepAlive;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setConfigEnv(int configEnv) {
            this.configEnv = configEnv;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setInappHost(String inappHost) {
            this.inappHost = inappHost;
            return this;
        }

        public Builder setChannelHost(String channelHost) {
            this.channelHost = channelHost;
            return this;
        }

        public Builder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public AccsClientConfig build() {
            return new AccsClientConfig(this);
        }
    }
}
