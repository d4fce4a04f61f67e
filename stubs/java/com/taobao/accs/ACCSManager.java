// Stand-in for the Taobao ACCS SDK (com.taobao.accs.ACCSManager), which no registry serves. Only the
// request type the app sends is here.
package com.taobao.accs;

public class ACCSManager {

    public static class AccsRequest {
        public final String userId;
        public final String serviceId;
        public final byte[] data;
        public final String dataId;

        public AccsRequest(String userId, String serviceId, byte[] data, String dataId) {
            this.userId = userId;
            this.serviceId = serviceId;
            this.data = data;
            this.dataId = dataId;
        }
    }
}
