/*
 * Receives callbacks from the push connection library. Downstream business data is decoded and
 * forwarded across processes as a LocalMessage under the tag "local_push_msg", which
 * IPCMessageService handles in its local message listener. Bind, unbind, send and response results
 * are only logged: at debug level for code 200 and at error level for any other code.
 */
package com.weltezo.android.message.service;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.pojo.LocalMessage;
import com.weltezo.android.util.RandomStringUtils;
import com.taobao.accs.base.TaoBaseService;

/**
 * ACCS回调服务，收到的业务数据转发给消息进程。
 */

public class DefaultAccsService extends TaoBaseService {

    /**
     * 收到业务下行数据时回调。
     *
     * @param serviceId 使用的service的serviceId
     * @param userId    用户的Id
     * @param dataId    消息的Id
     * @param data      业务消息正文
     * @param extraInfo 附加信息扩展
     */
    @Override
    public void onData(String serviceId, String userId, String dataId, byte[] data, ExtraInfo extraInfo) {
        // The payload is decoded here only for the log line; the next line decodes it again for
        // forwarding.
        Logger2.debug("serviceId=%s, userId=%s, dataId=%s, data=%s", serviceId, userId, dataId, RandomStringUtils.decodeUtf8(data));
        // The LocalMessage carries only userId, dataId and the decoded text, so serviceId and
        // extraInfo are not passed to the receiving process.
        IPCRemoteMessenger.getInstance().send("local_push_msg", new LocalMessage(userId, dataId, RandomStringUtils.decodeUtf8(data)), 1);

    }

    /**
     * 在bind时接口时，会收到此回调 暨bind接口的回调。
     *
     * @param serviceId     使用的service的serviceId
     * @param errorCode     bind结果 错误码
     * @param extraInfo     附件信息扩展
     */
    @Override
    public void onBind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        // Only 200 counts as success; any other value, including other 2xx codes, goes to the
        // error log.
        if (errorCode == 200) {
            Logger2.debug("serviceId=%s, errorCode=%d", serviceId, errorCode);
        } else {
            Logger2.error("serviceId=%s, errorCode=%d", serviceId, errorCode);
        }
    }

    /**
     * 在unbind时接口时，会收到此回调 暨unbind接口的回调。
     *
     * @param serviceId     使用的service的serviceId
     * @param errorCode     unbind结果 错误码
     */
    @Override
    public void onUnbind(String serviceId, int errorCode, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            Logger2.debug("serviceId=%s, errorCode=%d", serviceId, errorCode);
        } else {
            Logger2.error("serviceId=%s, errorCode=%d", serviceId, errorCode);
        }
    }

    /**
     * 在发送业务消息回调的接口，接口调用成功或者失败，均有此回调。
     *
     * @param dataId    数据的Id
     * @param errorCode 发送结果 错误码
     */
    @Override
    public void onSendData(String serviceId, String dataId, int errorCode, ExtraInfo extraInfo) {
        // Called for both successful and failed sends, so this flag only chooses the log level.
        boolean success = errorCode == 200;
        if (success) {
            Logger2.debug("serviceId=%s, dataId=%s, errorCode=%d", serviceId, dataId, errorCode);
        } else {
            Logger2.error("serviceId=%s, dataId=%s, errorCode=%d", serviceId, dataId, errorCode);
        }

    }

    @Override
    public void onResponse(String serviceId, String dataId, int errorCode, byte[] bytes, ExtraInfo extraInfo) {
        if (errorCode == 200) {
            // A null body is replaced by a marker text, and a non-null one goes through new
            // String, which decodes with the platform default charset.
            Logger2.debug("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", serviceId, dataId, errorCode, bytes == null ? "bytes is null" : new String(bytes));
        } else {
            Logger2.error("serviceId=%s, dataId=%s, errorCode=%d,bytes = %s", serviceId, dataId, errorCode, bytes == null ? "bytes is null" : new String(bytes));
        }
    }

}
