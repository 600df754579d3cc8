/*
 * Collects the shared string and int constants: extra keys for notification intents, action
 * strings compared with incoming broadcast actions, codes for a local message table, and key names
 * grouped in nested classes for in-app intents, socket broadcasts and stored preferences. Nothing
 * here holds state or runs logic; other classes read these fields directly. What must match
 * between sender and receiver, or between saved and loaded data, is each string's value, not its
 * name. Changing a value therefore cuts the link to anything sent or saved under the old one.
 */
package com.elratia.android.taxi.passenger.androidpn.client;

public class Constants {

    /**
     * Down to DEVICE_ID most values just repeat the constant's name, so they work only as lookup
     * keys, not as settings.
     */
    public static final String API_KEY = "API_KEY";
    public static final String VERSION = "VERSION";
    public static final String XMPP_HOST = "";

    public static final String XMPP_PORT = "";   
    public static final String XMPP_USERNAME = "XMPP_USERNAME";
    public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
    public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
    public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";
    public static final String SHARED_PREFERENCE_NAME = "client_preferences";
    
    
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
    /**
     * The five NOTIFICATION_* keys below are the extra names NotificationReceiver reads from a
     * show-notification intent; if a sender uses any other name, that field comes back null in the
     * receiver.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
    public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
    public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
    public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
    public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
    public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";
    public static final String DEVICE_ID = "DEVICE_ID";
	/**
	 * These three actions share one dotted namespace that is separate from the app's own. The
	 * receiver calls equals on ACTION_SHOW_NOTIFICATION against intent.getAction(), so a null
	 * action simply fails to match.
	 */
	public static final String ACTION_NOTIFICATION_CLICKED = "org.androidpn.client.NOTIFICATION_CLICKED";
	public static final String ACTION_NOTIFICATION_CLEARED = "org.androidpn.client.NOTIFICATION_CLEARED";
	public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.SHOW_NOTIFICATION";
	public static final String ACTION_RECEIVERD_NEW_MESSAGE = "com.elratia.android.taxi.driver.action.receiver_new_message";
    
	//////////////////////////////////////////////////////////////////
	// 数据库
	public static final String TABLE_NAME = "local_msg";
	public static final String DB_NAME = "elratia_database";
	public static final int DB_VERSION_NUM = 1 ;
	public static final String FROM_IN = "";
	/**
	 * Direction codes are "1" for incoming and "2" for outgoing; compare against the constants,
	 * since the same strings come back below with other meanings.
	 */
	public static final String IN_COMMING = "1";
	public static final String OUT_GOING = "2";
	public static final String FROM_OUT = "OUT";
	/**
	 * False is stored as "2", not "0", so code that writes or tests the unread column must use
	 * these two strings.
	 */
	public static final String UN_READ_TRUE = "1";
	public static final String UN_READ_FALSE = "2";
	/**
	 * Message type and user type reuse "1" and "2". A bare "1" can mean text, passenger, incoming
	 * or unread, depending on which column it was read from.
	 */
	public static final String MSG_TYPE_TEXT = "1";
	public static final String MSG_TYPE_VOICE = "2";
	public static final String USER_TYPE_PASSENGER = "1";
	public static final String USER_TYPE_DRIVER = "2";

	/**
	 * Names for in-app intents. Unlike the socket broadcasts below they carry no prefix, so each
	 * is only as unique as its words.
	 */
	public static class Passenger_Intent{
		public static final String ACTION_APPOINTMENT_ALARM = "action_appointment_alarm";
		
		public static final String ACTION_LOCATION_RECEIVED = "action_location_received";
		public static final String BUNDLE_LOCATION = "bundle_location";
		
		public static final String ACTION_CLOSE_FRAGMENT = "action_close_fragment";
		
		public static final String ACTION_ORDER_DATA_CHANGED = "action_order_data_changed";
		
		public static final String ACTION_OTHER_LOGIN = "action_other_login";	//账号在别处登陆
		
		public static final String ACTION_RECONNECT_OPENFIRE = "action_reconnect_openfire";	//重新连接openfire
	}
	
	/**
	 * Broadcast actions for socket events. All but the last share a common prefix, and an intent
	 * filter matches only the full string, prefix included.
	 */
	public static class SocketBroadCast{
		//接单广播
		public static final String ACCEPT_ORDER_REPLY_BROADCAST="elratia_socket_broadcast_accpt_order_result";
		   //报价广播
		public static final String RECEIVE_ORDER_PRICE_BROADCAST="elratia_socket_broadcast_receive_order_price";
		  //通用回复广播
		public static final String COMMON_BROADCAST="elratia_socket_broadcast_common_reply";
		  //新的约车广播
		public static final String NEW_ORDER_BROADCAST="elratia_socket_broadcast_new_order";
		  //接人广播
		public static final String RECEIVE_PASSENGER_GET_ON_BROADCAST="elratia_socket_broadcast_passenger_get_on_order";
		  //乘客取消订单通知广播
		public static final String PASSENGER_CANCEL_ORDER_BROADCAST="elratia_socket_broadcast_passenger_cancel_order_notice";
		  //服务器推送的订单消息改变广播
		public static final String RECEIVE_ORDER_UPDATE_BROADCAST="elratia_socket_broadcast_order_msg_change";
		/**
		 * 乘客发送的结束订单广播
		 */
		public static final String RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST="elratia_socket_broadcast_passenger_send_finish_order";
		/**
		 * 乘客推送的支付成功广播
		 */
		public static final String RECEIVE_ORDER_PASSENGER_PAY_ORDER_BROADCAST="elratia_socket_broadcast_passenger_pay_order";
		/**
		 * 乘客处于未完成订单状态更新成功广播
		 */
		public static final String UPDATE_NOT_FINISH_ORDER_BROADCAST="elratia_socket_broadcast_driver_not_finish_order";
		
		/**
		 * 司机被迫下班广播
		 */
		public static final String RECEIVE_DRIVER_FORCE_DOWN_BROADCAST="elratia_socket_broadcast_driver_force_down";
		/**
		 * 登陆openfire成功广播
		 */
		public static final String LOGIN_OPENFIRE_SUCCESS_BROADCAST="elratia_login_openfire_success";
	}
	
	public static class BAIDU_VOICE{		
		public static final String API_KEY = "";
		public static final String SECRET_KEY = "";
	}
	
	
	/**
	 * 乘客本地存储prefs名称
	 */
    public static class PREFS{
    		
		public static final String CAR_CODE = "";
		
		/**
		 * Each value below is the exact key that data is saved and looked up under. Renaming a
		 * constant is harmless, but editing its value hides anything saved before.
		 */
		public static final String	CAR_BRAND	= "car_brand";	//车型
		public static final String	COMPANY_NAME	= "company_name";
		public static final String	CAR_SERVICE_TYPE	= "car_service_type";	//车类型	女司机服务，商务车
		public static final String	LOGIN_LAST_PHONE_NUM	= "login_last_phone_num";
		public static final String	LOGINED_PHONE_NUM	= "logined_phone_num";
		
		public static final String	START_COUNT	= "start_count";	//启动次数
	
		//作息时间
		public static final String ON_DUTY_TIME = "on_duty_time";
		/**
		 * The value is spelled differently from the constant's name, so always go through the
		 * constant instead of typing the key by hand.
		 */
		public static final String ON_DUTY_ORDER_COUNT = "on_duty_order_coumt";
		
		//注册填写信息
		public static final String	REGISTER_PHONE_NUM	= "register_phone_num";
		public static final String	REGISTER_PWD	= "register_pwd";
		public static final String	REGISTER_NAME	= "register_name";	//姓名
		public static final String	REGISTER_ID_NUMBER	= "register_id_number";	//身份证
		public static final String	REGISTER_YYZ_NUMBER	= "register_yyz_number";	//营运证
		public static final String	REGISTER_PLATE_NUMBER	= "register_plate_number";	//车牌号
		public static final String	REGISTER_TERMINAL	= "register_terminal";	//设备号
		public static final String REGISTER_COMPANY_NAME = "register_company_name";	//公司名字
		public static final String REGISTER_COMPANY_ID = "register_company_id";//公司id
		public static final String REGISTER_PORTRAIT_IMAGE = "register_portrait_image";
		public static final String REGISTER_YYZ_IMAGE = "register_yyz_image";
		public static final String REGISTER_PORTRAIT_IMAGE_URL = "register_portrait_image_url";
		public static final String REGISTER_YYZ_IMAGE_URL = "register_yyz_image_url";
		
		//钱包
		public static final String WALLET_WEIXIN = "wallet_weixin";
		public static final String WALLET_ALIPAY = "wallet_alipay";
		public static final String WALLET_BANK_TYPE = "wallet_bank_type";
		public static final String WALLET_BANK_NUMBER = "wallet_bank_number";
		
		//司机编号与星级
		public static final String DRIVER_UNIQUE_CODE = "driver_unique_code";
		public static final String DRIVER_STAR = "driver_star";
		/**
		 * Unlike its neighbours, this holds a value, "1", rather than a key name, so it must not
		 * be passed where a key is expected.
		 */
		public static final String DEFAULT_DRIVER_STAR = "1";
		public static final String DRIVER_VERIFY_STATUS = "driver_verify_status";	//审核情况
		public static final String DRIVER_BALANCE = "driver_balance";	//余额
		
		//心跳包
		public static final String HEART_TIME = "heart_time";
		
		//调度模式
		public static final String ORDER_MODE = "order_mode";
		
		//司机密码
		public static final String	CAR_SETTINGS_DIAL_PWD	= "car_settings_dial_pwd";
		public static final String CAR_SETTINGS_DIAL_ACCOUNT = "car_settings_dial_account";
		
		//调度机地址和端口号
		public static final String	CAR_SETTINGS_SERVER_IP	= "car_settings_server_ip";
		public static final String CAR_SETTINGS_SERVER_PORT = "car_settings_server_port";
		public static final String CAR_SETTINGS_DEVICE_NUMBER = "car_settings_device_number";
		
		
		//司机经纬度
		public static final String LOCATION_LAST_LATITUDE = "location_last_latitude";
		/**
		 * As with ON_DUTY_ORDER_COUNT, these values are spelled differently from their names;
		 * reference the constants.
		 */
		public static final String LOCATION_LAST_LONGITUDE = "location_last_longtitude";
		public static final String LOCATION_LAST_ADDRESS = "location_last_assress";
		
		//一步式设置
		public static final String SETTINGS_RETURN_ENABLED = "settings_return_enabled";
		public static final String SETTINGS_RETURN_ADDR = "settings_return_addr";
		public static final String SETTINGS_RETURN_RADIUS = "settings_return_radius";
		public static final String SETTINGS_CHANGE_SHIFTS_ENABLED = "settings_change_shifts_enabled";
		public static final String SETTINGS_CHANGE_SHIFTS_TIME = "settings_change_shifts_time";
		public static final String SETTINGS_CHANGE_SHIFTS_TIME_IN_ADVANCE = "settings_change_shifts_time_in_advance";
		public static final String SETTINGS_CHANGE_SHIFTS_ADDR = "settings_change_shifts_addr";
		
		public static final String SETTINGS_OFFCAR_ENABLED = "settings_offcar_enabled";
		public static final String SETTINGS_OFFCAR_PHONE_NUM = "settings_offcar_phone_num";
		
    }
}
