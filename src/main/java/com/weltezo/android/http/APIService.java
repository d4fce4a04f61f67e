/*
 * Declares the app's HTTP endpoints as one Retrofit interface, each method mapped to one server
 * path and returning an RxJava 2 Observable of Response. GET methods carry their arguments as
 * query parameters, and form POST methods carry them as url-encoded body fields, so every
 * @FormUrlEncoded method needs at least one @Field. The calls cover phone and third-party login
 * and registration, user profile and blacklist, config and token fetches, shuoshuo feeds, comments
 * and replies, reporting, chat history and update checks. Paths with a leading slash resolve from
 * the base URL's host root, and paths without one resolve relative to the base URL's path.
 */
package com.weltezo.android.http;

import com.weltezo.android.message.pojo.ChatMessageHistory;
import com.weltezo.android.message.pojo.CheckUserBlacklist;
import com.weltezo.android.polo.Comment;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;
import com.weltezo.android.polo.FeatureShuoshuoComment;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.polo.OssToken;
import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.polo.RecordHashTagInfo;
import com.weltezo.android.polo.ShortLink;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.ShuoshuoMaterialInfo;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserResponse;
import com.weltezo.android.polo.UserShuoshuoInfo;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit builds the implementation at runtime from these annotations, and each Observable makes
 * its request when subscribed. An RxJava 2 call adapter must be registered on the Retrofit
 * instance that creates this interface, or these return types are rejected.
 */
public interface APIService {
    /**
     * Posts the same ten form fields as registerByPhone, in the same order, plus openType, openId
     * and accessToken for the third-party account. Int values go as decimal text, e.g. gender 2
     * becomes gender=2, and Retrofit leaves out any field whose String value is null.
     */
    @FormUrlEncoded
    @POST("/api/user/v1/thirdPartyBind")
    io.reactivex.Observable<Response<User>> registerBySocial(@Field("phoneNum") String phoneNum,
                                                    @Field("verifyCode") String verifyCode,
                                                    @Field("gender") int gender,
                                                    @Field("ageLabel") int ageLabel,
                                                    @Field("maskId") int maskId,
                                                    @Field("desc") String desc,
                                                    @Field("resUrl") String resUrl,
                                                    @Field("size") int size,
                                                    @Field("duration") int duration,
                                                    @Field("recognitionText") String recognitionText,
                                                    @Field("openType") int openType,
                                                    @Field("openId") String openId,
                                                    @Field("accessToken") String accessToken);

    /**
     * Posts five form fields, maskId, resUrl, size, duration and recognitionText, the same names
     * the registration calls use for these values, and yields a Response typed with User.
     */
    @FormUrlEncoded
    @POST("/api/user/v1/updatePersonalAudioStyle")
    io.reactivex.Observable<Response<User>> updatePersonalAudioStyle(@Field("maskId") int maskId, @Field
            ("resUrl") String resUrl, @Field("size") int size, @Field("duration") int duration, @Field
            ("recognitionText") String recognitionText);
//region 网络请求API

    /* ---------- 登录&注册 ---------- */

    @GET("api/user/v1/getRegisterVerifyCode")
    io.reactivex.Observable<Response> getRegisterVerifyCode(@Query("phoneNum") String phoneNum);

    /**
     * Posts ten form fields to a path with no leading slash. If the base URL had a path segment
     * such as /v2/, this path would be appended after it, while the leading-slash paths here would
     * replace it.
     */
    @FormUrlEncoded
    @POST("api/user/v1/registerByPhoneNum")
    io.reactivex.Observable<Response<User>> registerByPhone(@Field("phoneNum") String phoneNum,
                                                   @Field("verifyCode") String verifyCode,
                                                   @Field("gender") int gender,
                                                   @Field("ageLabel") int ageLabel,
                                                   @Field("maskId") int maskId,
                                                   @Field("desc") String desc,
                                                   @Field("resUrl") String resUrl,
                                                   @Field("size") int size,
                                                   @Field("duration") int duration,
                                                   @Field("recognitionText") String recognitionText);


    /**
     * Sends phoneNum as a query parameter and returns the raw Response with no type argument, so
     * callers read it without a typed body.
     */
    @GET("api/user/v1/getLoginVerifyCode")
    io.reactivex.Observable<Response> getLoginVerifyCode(@Query("phoneNum") String phoneNum);

    // 验证手机验证码,phoneNum:手机号码,verifyCode:验证码
    @GET("/api/user/v1/checkVerifyCodeForRegister")
    io.reactivex.Observable<Response> checkRegisterVerifyCode(@Query("phoneNum") String phoneNum, @Query
            ("verifyCode") String verifyCode);

    /**
     * Sends phoneNum and verifyCode as form fields, the same pair checkRegisterVerifyCode sends as
     * query parameters, and yields a Response typed with User.
     */
    @FormUrlEncoded
    @POST("/api/user/v1/login")
    io.reactivex.Observable<Response<User>> loginByPhone(@Field("phoneNum") String phoneNum, @Field
            ("verifyCode") String verifyCode);

    /**
     * Logs in with third-party credentials alone: openType, openId and accessToken, the same three
     * values registerBySocial and checkVerifyCodeForSocialRegister send alongside a phone number.
     */
    @FormUrlEncoded
    @POST("/api/user/v1/thirdPartyLogin")
    io.reactivex.Observable<Response<User>> socialLogin(@Field("openType") int openType,
                                               @Field("openId") String openId,
                                               @Field("accessToken") String accessToken);

    @POST("/api/user/v1/logOut")
    io.reactivex.Observable<Response> logout();

    // 获取绑定手机验证码
    @GET("/api/user/v1/getBindVerifyCode")
    io.reactivex.Observable<Response> getSocialRegisterVerifyCode(@Query("phoneNum") String phoneNum);

    // 验证三方登录绑定验证码
    @GET("/api/user/v1/checkVerifyCodeForBind")
    io.reactivex.Observable<Response> checkVerifyCodeForSocialRegister(@Query("phoneNum") String phoneNum,
                                                              @Query("verifyCode") String verifyCode,
                                                              @Query("openType") int openType,
                                                              @Query("openId") String openId,
                                                              @Query("accessToken") String accessToken);

    /* ---------- 用户 ---------- */
    @GET("/api/user/v1/getBaseInfo")
    io.reactivex.Observable<Response<User>> getUserInfo(@Query("userId") long userId, @Header("No-Cache") boolean noCache);

    /**
     * Posts nickName as a single form field; the result comes back as an untyped Response.
     */
    @FormUrlEncoded
    @POST("/api/user/v1/updateNickName")
    io.reactivex.Observable<Response> updateNickName(@Field("nickName") String nickName);

    /**
     * Posts desc as a single form field, the same field name the registration calls send.
     */
    @FormUrlEncoded
    @POST("/api/user/v1/updateUserDesc")
    io.reactivex.Observable<Response> updateUserDesc(@Field("desc") String desc);

    /**
     * Posts contactId as a long form field to the im unsubscribe path; the blacklist calls below
     * take the same contactId.
     */
    @FormUrlEncoded
    @POST("api/im/v1/unsubscribe")
    io.reactivex.Observable<Response> deleteFriend(@Field("contactId") long contactId);

    /**
     * Of the three blacklist calls, only this one returns a typed body, CheckUserBlacklist; the
     * add and remove calls return untyped Responses.
     */
    @FormUrlEncoded
    @POST("api/userBlacklist/v1/isUserBlacklisted")
    io.reactivex.Observable<Response<CheckUserBlacklist>> isUserBlacklisted(@Field("contactId") long contactId);

    /**
     * Posts contactId to a leading-slash path, so it resolves from the base URL's host root.
     */
    @FormUrlEncoded
    @POST("/api/userBlacklist/v1/addUserBlacklist")
    io.reactivex.Observable<Response> addToBlacklist(@Field("contactId") long contactId);

    /**
     * Sends the same contactId field as addToBlacklist, but its path has no leading slash, so it
     * resolves relative to the base URL's path.
     */
    @FormUrlEncoded
    @POST("api/userBlacklist/v1/deleteUserBlacklist")
    io.reactivex.Observable<Response> removeFromBlacklist(@Field("contactId") long contactId);
    /* ---------- 系统配置 ---------- */

    // 获取初始化列表
    @GET("/api/config/v1/initConfigList")
    io.reactivex.Observable<Response<InitConfigData>> getInitConfigList();

    // 获取OSS STS Token
    @GET("/api/oss/v1/getSTSToken")
    io.reactivex.Observable<Response<OssToken>> getStsToken();

    // 获取NLS Token
    @GET("/api/nls/v1/getNLSToken")
    io.reactivex.Observable<Response<NlsToken>> getNlsToken();

    // 根据识别文本获取推荐话题列表
    @GET("api/hashtag/v1/suggestion")
    io.reactivex.Observable<Response<List<RecordHashTagInfo>>> refreshHashTagList(@Query("recognitionText") String recognitionText,
                                                           @Query("exposureHashTagIdList") List<Integer> exposureHashTagIdList);
    // 朋友圈列表
    @GET("/api/discovery/v1/recommend")
    io.reactivex.Observable<Response<ListData<DiscoverShuoShuoInfo>>> getDiscoverDataList(@Query("page") int page,
                                                                                 @Query("size") int size,
                                                                                 @Query("refreshTime") int refreshTime);

    // 说说详情
    @GET("/api/publish/v1/detail")
    io.reactivex.Observable<Response<ShuoshuoInfo>> getShuoshuoDetail(@Query("publishId") int publishId);

    // 评论列表
    @GET("api/publish/v1/commentList")
    io.reactivex.Observable<Response<ListData<Comment>>> getCommentList(@Query("publishId") int publishId,
                                                               @Query("page") int page,
                                                               @Query("size") int size);

    //  获取回复列表
    @GET("/api/reply/v1/list")
    io.reactivex.Observable<Response<ListData<UserResponse>>> getResponseList(@Query("page") int page,
                                                                     @Query("size") int size);
    //  发表说说
    @FormUrlEncoded
    @POST("api/publish/v1/post")
    Observable<Response<PublishResponseInfo>> publishShuoshuo(
            @Field("businessId") String businessId,
            @Field("title") String title,
            @Field("voiceUrl") String voiceUrl,
            @Field("recognitionText") String recognitionText,
            @Field("voiceSize") int voiceSize,
            @Field("voiceDuration") int voiceDuration,
            @Field("bgMusicId") long bgMusicId,
            @Field("voiceTuningId") long voiceTuningId,
            @Field("tagId") long tagId,
            @Field("publishType") int publishType
    );

    //  获取说说详情页评论列表
    @GET("/api/publish/v1/commentList")
    Observable<Response<ListData<ShuoshuoComment>>> getShuoshuoCommentList(
            @Query("publishId") int publishId,
            @Query("page") int page,
            @Query("size") int size
    );

    //  获取说说详情页精彩回复列表
    @GET("/api/publish/v1/featuredReplyList")
    Observable<Response<ListData<FeatureShuoshuoComment>>> getShuoshuoFeaturedReplyList(
            @Query("publishId") int publishId
    );

    /**
     * 对说说的回复
     */
    @GET("/api/reply/v1/response")
    Observable<Response<Object>> reply(
            @Query("businessId") String businessId,
            @Query("replyId") int responseId,
            @Query("contentType") int contentType,
            @Query("voiceUrl") String voiceUrl,
            @Query("text") String text,
            @Query("recognitionText") String recognitionText,
            @Query("voiceSize") int voiceSize,
            @Query("voiceDuration") int voiceDuration,
            @Query("voiceTuningId") long voiceTuningId
    );

    /**
     * 对说说或回复评论
     */
    @FormUrlEncoded
    @POST("/api/publish/v1/comment")
    Observable<Response<ShuoshuoComment>> publishComment(
            @Field("businessId") String businessId,
            @Field("publishId") int publishId,
            @Field("contentType") int contentType,
            @Field("voiceUrl") String voiceUrl,
            @Field("text") String text,
            @Field("recognitionText") String recognitionText,
            @Field("voiceSize") int voiceSize,
            @Field("voiceDuration") int voiceDuration,
            @Field("voiceTuningId") long voiceTuningId
    );

    //  获取素材列表
    @GET("api/publish/v1/talkMaterialList")
    Observable<Response<ListData<ShuoshuoMaterialInfo>>> getShuoshuoMaterialList(
            @Query("page") int page,
            @Query("size") int size
    );

    //  短链生成
    @GET("/api/s/v1/generate")
    Observable<Response<ShortLink>> generateShortLink(
            @Query("linkType") int linkType,
            @Query("originURL") String originURL
    );

    //  按话题获取语音说说列表
    @GET("/api/hashtag/v1/publishList")
    Observable<Response<ListData<DiscoverShuoShuoInfo>>> getShuoshuoListByHashTag(
            @Query("page") int page,
            @Query("size") int size,
            @Query("hashTagId") int hashTagId
    );

    //  删除回复
    @FormUrlEncoded
    @POST("/api/reply/v1/delete")
    Observable<Response> deleteResponse(
            @Field("replyId") int responseId
    );

    /**
     * Posts bizId, bizType and the reason text. The Java parameter is named bizComment but goes
     * out under the form name reportReason, which ReportRepository fills from its own reportReason
     * argument.
     */
    @FormUrlEncoded
    @POST("/api/spam/v1/post")
    Observable<Response> report(@Field("bizId") long bizId, @Field("bizType") int bizType,@Field("reportReason") String bizComment);
    /**
     * Loads chat history with four query parameters. receiver, msgId and size are all longs sent
     * as decimal text, e.g. size 20 gives size=20.
     */
    @GET("api/im/v1/loadHistoryChatMsg")
    Observable<Response<ChatMessageHistory>> loadChatHistory(@Query("chatType") int chatType,
                                                    @Query("receiver") long receiver, @Query
                                                            ("msgId") long msgId, @Query("size") long size);



    /**
     * Posts the same chatType and receiver pair that loadChatHistory sends, here as form fields
     * instead of query parameters.
     */
    @FormUrlEncoded
    @POST("api/im/v1/deleteSession")
    Observable<Response> deleteChatSession(@Field("chatType") int chatType, @Field("receiver") long receiver);


    /* ---------- 版本更新 ---------- */
    //  更新检查
    @GET("api/update/v1/info")
    Observable<Response<UpdateInfo>> getUpdateInfo();
//endregion

    
    /* ---------- 个人中心 ---------- */
    //  获取说说列表
    @GET("/api/user/v1/getPersonalHomeTalkList")
    Observable<Response<ListData<UserShuoshuoInfo>>> getUserShuoshuoList(
            @Query("userId") long user,
            @Query("type") int type,
            @Query("page") int page,
            @Query("size") int size
    );

}
