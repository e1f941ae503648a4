/*
 * Holds the server URLs the screens read. Each method URL is rootUrl plus a method name, so
 * "login" yields a root ending in "?method=login". The root URL and the socket URL can be
 * overridden through system properties.
 */
package kenya.deriv.deriv.kenya.mpesa;

public class Endpoints {

/**
 * Declared first because the fields below read it, and field initializers run in declaration
 * order.
 */
String rootUrl = System.getProperty("endpoints.root", "https://app.payments.example/v2.php?method=");
public String checkPaymentUrl = rootUrl+"getTrans";
String DepositUrl= rootUrl+"initiateWDeposit";
String withdrawalUrl= rootUrl+"v1";
String registerUrl = rootUrl+"register";
String sendPasswordResetCodeUrl =rootUrl+"request_pass_update";
String verifyUrl = rootUrl+"verify";
String changePassUrl= rootUrl+"updatePass";
String changePhoneUrl= rootUrl+"updatePhone";
String loginUrl = rootUrl+"login";
public String getMyTransUrl = rootUrl+"trans_ids";
public String SendMailUrl = rootUrl+"send_info_mail";
public String socket_url = System.getProperty("endpoints.socket", "wss://ws.derivws.com/websockets/v3?app_id=YOUR_DERIV_APP_ID");
public String d_auth_url="https://oauth.deriv.com/oauth2/authorize?app_id=YOUR_DERIV_APP_ID&brand=deriv";
public String agent_affiliate ="https://track.deriv.com/YOUR_AFFILIATE_TOKEN/1/";

}
