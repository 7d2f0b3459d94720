/*
 * Collects the addresses of server endpoints as constants. A base address is read once from the
 * mrj.server system property, with a built-in fallback. Every endpoint constant is that base with
 * a fixed path appended, so all addresses can be redirected by setting the property before this
 * class is first loaded. Paths are grouped by their first segment, such as user, search, alipay,
 * tenpay, myAppointment, project, userassets, userInfomation and group. The last constant is a
 * plain key string that does not depend on the base.
 */
package com.lorvatia.mrj.tools;

/**
 * Holds only static constants and no methods, so every value is fixed once the class initializes.
 */
public class Config {
	/**
	 * System.getProperty is called once, during class initialization, so setting mrj.server
	 * afterwards changes none of the constants here. The fallback applies only when the property
	 * is absent, and the value is used as is, with no trimming or slash handling.
	 */
	public static final String URL = System.getProperty("mrj.server", "http://203.0.113.10:8080/mrj/");
	
    /**
     * Every path below begins with a slash and is joined by plain string concatenation, so the
     * full address depends on exactly how the base ends: a base B gives B + "/user/login.aspf".
     */
    public static final String LOGIN_URL = URL + "/user/login.aspf";//登录
	
    public static final String REGISTER_URL = URL + "/user/registerUser.aspf";//注册
    
    public static final String SEARCH_URL = URL + "/search/searchByHomePage.aspf";//首页搜索
    
    public static final String APPOINTMENT_LIST_URL = URL + "/search/searchAppointment.aspf";//服务搜索列表
    
    public static final String COUPON_LIST_URL = URL + "/search/searchCoupon.aspf";//优惠券搜索列表
    
    public static final String NEARBY_URL = URL + "/search/searchAround.aspf";//附近
    
    public static final String TECHNICIAN_DETAIL_URL = URL + "/search/searchMechanicDetails.aspf";//技师详情
    
    public static final String STORE_URL = URL + "/search/searchStoreDetails.aspf";//门店详情
    
    public static final String GET_BALANCE_URL = URL + "/user/searchUserBalance.aspf";//获取余额
    
    /**
     * Order creation sits under the alipay segment, and the two callback constants that follow
     * differ only in the alipay versus tenpay segment.
     */
    public static final String PLAY_ORDER_URL = URL + "/alipay/createOrder.aspf";//生成订单
    
    public static final String CALLBACK_URL = URL + "/alipay/payCallback.aspf";//支付回调
    
    public static final String TEN_CALLBACK_URL = URL + "/tenpay/payCallback.aspf";
    
    public static final String ATTENTION_URL = URL + "/user/attentionMechAndStore.aspf";//关注
    
    public static final String REMOVE_ATTENTION_URL = URL + "/user/removeAttention.aspf";//取消关注
    
    public static final String COMMENT_URL = URL + "/comment/userComment.aspf";//评论
    
    public static final String VALID_CODE_URL = URL + "/user/getValidCode.aspf";//获取验证码
    
    public static final String RESET_PWD_URL = URL + "/user/resetPWD.aspf";//重置密码
    
    public static final String SHARE_URL = URL + "/project/share.aspf";//分享
    
    /**
     * Unlike the other constants, this one points at a .jsp page rather than an .aspf path.
     */
    public static final String DOWNLOAD_URL = URL + "/views/share.jsp";//下载地址
    
    /**
     * Many paths end in -validate before the extension; the suffix is part of the path and must be
     * kept exactly when editing.
     */
    public static final String SEARCH_MY_APPOINTMENT_URL = URL + "/myAppointment/searchMyAppointment-validate.aspf";//查看我的预约列表
    
    public static final String DELETE_MY_APPOINTMENT_URL = URL + "/myAppointment/deleteMyAppointment-validate.aspf";//删除预约
    
    public static final String SAVEMYAPPOINTMENT_URL = URL + "/myAppointment/saveMyAppointment-validate.aspf";//创建预约
    
    public static final String CHECKAPPOINTMENTTIME_URL = URL + "/myAppointment/checkAppointmentTime.aspf";//验证预约时间
    
    /**
     * Two upload paths share the upload segment: fileUpload here and fileUploadByByte on the next
     * constant.
     */
    public static final String FILE_UPLOAD_URL = URL + "/upload/fileUpload.aspf";
    
    public static final String UPLOADIMAGE_URL = URL + "/upload/fileUploadByByte.aspf";
    
    public static final String INITTYPE_URL = URL + "/project/initType-validate.aspf";//项目种类
    
    public static final String ADDPROJECT_URL = URL + "/project/saveNewProject-validate.aspf";//保存新项目
    
    public static final String COPY_PROJECT_URL = URL + "/project/copyProject-validate.aspf";//复制项目
    
    public static final String UPDATE_PROJECT_URL = URL + "/project/saveModify-validate.aspf";//更新项目
    
    public static final String DELETE_PROJECT_URL = URL + "/project/deleteProject-validate.aspf";//删除项目
    
    public static final String PROJECT_DETAIL_URL = URL + "/project/searchProjectDetail-validate.aspf";//项目详情
    
    public static final String ADVERT_LIST_URL = URL + "/advert/searchAdvertList.aspf";//广告列表
    
    public static final String MY_ORDER_URL = URL + "/appointment/searchAppointmentList-validate.aspf";//会员预约列表
    
    public static final String STORE_ORDER_URL = URL + "/appointment/searchStoreAppointmentList-validate.aspf";//店铺预约列表
    
    public static final String TECH_APPOINTMENT_DETAIL_URL = URL + "/appointmentDetail/searchAppointmentDetail-validate.aspf";//技师预约详情
    
    public static final String STORE_APPOINTMENT_DETAIL_URL = URL + "/appointmentDetail/searchStoreAppointmentDetail-validate.aspf";//店铺预约详情
    
    /**
     * Unlike its neighbours under appointmentDetail, this path has no -validate suffix.
     */
    public static final String REMOVE_APPOINTMENT_URL = URL + "/appointmentDetail/removeAppointment.aspf";//解绑预约
    
    public static final String MYSETTING_URL = URL + "/userInfomation/searchInfo-validate.aspf";//个人设置
    
    /**
     * WITHDRAW_DEPOSIT_MGR_URL further down holds this same path, so both names reach one
     * endpoint.
     */
    public static final String UPDATEINF_URL = URL + "/userInfomation/updateInfo-validate.aspf";//修改个人信息
    
    public static final String NEW_APP_VERSION_URL = URL + "/appversion/searchNewAppVersion.aspf";//app版本更新
    
    public static final String WALLET_LIST_URL = URL + "/userassets/userAssets.aspf";//钱包列表
    
    public static final String WALLET_DETAIL_LIST_URL = URL + "/userAssetsRecord/searchPhoneUserRecords.aspf";//钱包记录列表
    
    public static final String WALLET_RECORD_LIST_URL = URL + "/userAssetsRecord/searchRecordList-validate.aspf";//充值使用记录列表
    
    public static final String RECHARGE_URL = URL + "/userassets/chargeForUser-validate.aspf";//会员充值
    
    public static final String DISTRIBUTION_COUPON_URL = URL + "/coupon/distributionCoupon-validate.aspf";//代金券下放
    
    public static final String DISTRIBUTION_COUPON_HISTROY_URL = URL + "/coupon/searchDistributionCoupon.aspf";//技师派券记录列表
    
    public static final String DEDUCTION_URL = URL + "/userassets/downAssets-validate.aspf";//余额下放
    
    public static final String APPOINTMENT_DETAIL_LIST_URL = URL + "/appointmentDetail/searchUserAppointmentDetail.aspf";//预约列表
    
    public static final String GIVE_TICKET_TO_FRIEND_URL = URL + "/userassets/giveTicketToFriend.aspf";//会员赠送代金券
    
    public static final String RECHARGE_USE_RECORD_URL = URL + "/userAssetsRecord/searchAssetsRecord-validate.aspf";//会员充值使用记录
    
    public static final String DEDUCTION_TICKET_URL = URL + "/userassets/downTicket-validate.aspf";//会员下放代金券
    
    /**
     * This is the same path as MY_VIP_ASSETS_URL, but the two constants are independent, so
     * editing one leaves the other unchanged.
     */
    public static final String WALLET_COUPON_LIST_URL = URL + "/userassets/searchUserAssetsByMerchantUserId.aspf";//钱包代金券列表
    
    public static final String SEARCH_MECHANIC_BY_TICKET_URL = URL + "/userassets/searChMechanicByTicket.aspf";//我的技师
    
    public static final String RECEIVE_COUPON_URL = URL + "/coupon/receiveCoupon.aspf";//领取优惠券
    
    /**
     * MY_TECHNICIAN_LIST_URL and MY_INFO_LIST_URL repeat this exact path, giving three names for
     * one endpoint.
     */
    public static final String SEARCH_MY_INFO_URL = URL + "/userInfomation/searchMyInfo-validate.aspf";//个人信息
    
    public static final String WITHDRAW_DEPOSIT_MGR_URL = URL + "/userInfomation/updateInfo-validate.aspf";//提现管理
    
    public static final String WITHDRAW_DEPOSIT_URL = URL + "/burseCash/saveAssetsRecord-validate.aspf";//提现
    
    public static final String ASSETS_INFO_URL = URL + "/burseCash/searchMyInformation-validate.aspf";//资产管理信息
    
    public static final String SEARCH_RATE_URL = URL + "/burseCash/searchRate-validate.aspf";//提现比例设置
    
    /**
     * This constant and MY_STORE_INFO_URL carry the same inline label but point to different
     * paths: searchMyInfomation versus searchInfoForSimple.
     */
    public static final String MY_INFO_URL = URL + "/userInfomation/searchMyInfomation-validate.aspf";//店铺信息
    
    public static final String MY_STORE_INFO_URL = URL + "/userInfomation/searchInfoForSimple-validate.aspf";//店铺信息
    
    public static final String MY_TECHNICIAN_MGR_URL = URL + "/userInfomation/auditJoinStroe-validate.aspf";//技师管理
    
    public static final String TECHNICIAN_JOIN_LIST_URL = URL + "/userInfomation/searchUnJoinList-validate.aspf";//技师加入列表
    
    public static final String EXIT_STORE_URL = URL + "/userInfomation/exitStore-validate.aspf";//技师退出门店
    
    public static final String PHOTO_MNG_URL = URL + "/userInfomation/deleteOrSavePhoto-validate.aspf";//删除照片信息
    
    public static final String MY_SHOP_NEARBY_URL = URL + "/userInfomation/searchStore-validate.aspf";//附近门店
    
    public static final String JOIN_STORE_URL = URL + "/userInfomation/joinStore-validate.aspf";//加入门店
    
    public static final String MY_TECHNICIAN_LIST_URL = URL + "/userInfomation/searchMyInfo-validate.aspf";//我的技师列表
    
    public static final String MY_GROUP_LIST_URL = URL + "/group/searchMyGroup-validate.aspf";//我的分组列表
    
    public static final String ADD_GROUP_URL = URL + "/group/saveGroup-validate.aspf";//添加分组列表
    
    public static final String DELETE_GROUP_URL = URL + "/group/deleteGroup-validate.aspf";//删除分组
    
    public static final String UPDATE_GROUP_NAME_URL = URL + "/group/updateGroupName-validate.aspf";//修改分组名称
    
    public static final String MY_INFO_LIST_URL = URL + "/userInfomation/searchMyInfo-validate.aspf";//我的跟新列表
    
    public static final String MY_VIP_ASSETS_URL = URL + "/userassets/searchUserAssetsByMerchantUserId.aspf";//vip资产管理
    
    public static final String MY_VIP_LIST_URL = URL + "/userAttention/searchMyAttention-validate.aspf";//我的VIP
    
    public static final String UPDATE_USER_URL = URL + "/user/updateUser.aspf";//更新用户头像等信息
    
    public static final String ATTENTION_LIST_URL = URL + "/user/userAttentionList.aspf";//我关注的
    
    public static final String ABOUT_URL = URL + "/user/getAboutAndAgree.aspf";//关于
    
    public static final String CHANGE_PHONE_NUMBER_URL = URL + "/user/changePhoneNumber.aspf";//更改手机号
    
    public static final String UPDATE_REMARK_URL = URL + "/userAttention/updateRemark-validate.aspf";//更改备注
	
	/**
	 * This is a literal key, not built from the base address, so it stays the same whatever
	 * mrj.server holds.
	 */
	public static final String SHAREDPREFERENCES_KEY = "SharedPreferences_key";
	
}
