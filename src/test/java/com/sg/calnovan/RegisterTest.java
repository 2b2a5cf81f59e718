/*
 * Drives the register and find-password dialogs, which are reached from the login dialog's links,
 * against the SDK server. sendCode requests an SMS code and reads the code the server holds for
 * that phone, and fill types it with a password into the register or find-password fields. Tests
 * walk the local input checks first, then the server's answers, and finish with empty answers that
 * must show the network error. A successful register or password reset is expected to end in a
 * login whose data carries the phone.
 */
package com.sg.calnovan;

import static com.sg.calnovan.SGUtilUnityActivity.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.galravio.mgamesdk.dialog.DialogActivity;
import com.galravio.mgamesdk.dialog.GetBackPWDDialog;
import com.galravio.mgamesdk.dialog.LoginDialog;
import com.galravio.mgamesdk.dialog.RegFailDialog;
import com.galravio.mgamesdk.dialog.RegSuccessDialog;
import com.galravio.mgamesdk.dialog.RegisterDialog;
import com.galravio.mgamesdk.net.h5.WebViewActivity;
import com.galravio.mgamesdk.view.PaysdkEditText;

import org.junit.Test;

public class RegisterTest extends Harness
{
	/** init and login, then the login dialog's link to the dialog named. */
	private Dialog fromLogin(String link) throws Exception
	{
		init();
		activity.login();
		startNext(DialogActivity.class);
		click(dialog(), link);
		return dialog();
	}

	private static void fill(Dialog d, String prefix, String code, String password)
	{
		// The prefix "reg" picks the register dialog's field ids; any other prefix picks the
		// find-password ones.
		boolean reg = prefix.equals("reg");
		type(d, reg ? "reg_tv_code" : "pwd_vcode", code);
		type(d, reg ? "reg_pwd_first" : "pwd_first", password);
		type(d, reg ? "reg_pwd_again" : "pwd_again", password);
	}

	private static String sendCode(Dialog d, String phoneField, String button, String alert, String phone) throws Exception
	{
		type(d, phoneField, phone);
		click(d, button);
		// The code is read from the server only after the dialog reports that sending succeeded.
		awaitText(d, alert, "verify_success");
		return server.smsCode(phone);
	}

	/** Empty answers to the code request and to the submit show the network error and close the waiting box. */
	private static void emptyAnswersShowTheNetworkError(Dialog d, String codeButton, String submit, String alert, String submitPath) throws Exception
	{
		answerEmptyTo("/sdk2/sdk_sendmsg.php", submitPath);
		click(d, codeButton);
		awaitText(d, alert, "base_network_error");
		((TextView) d.findViewById(id(alert))).setText("");
		// The alert was blanked first so this wait cannot be met by the error left from the code
		// request.
		click(d, submit);
		awaitText(d, alert, "base_network_error");
		assertFalse(dialog().isShowing());
	}

	@Test
	public void registerThenLoginFromTheSuccessDialog() throws Exception
	{
		Dialog reg = fromLogin("login_free_register");
		assertTrue(reg instanceof RegisterDialog);
		String phone = newPhone();
		fill(reg, "reg", sendCode(reg, "reg_phone", "reg_verify_code", "reg_alert", phone), "abc12345");
		click(reg, "reg_register");
		// Registering runs in the background, so the loop settles up to 500 times until the
		// success dialog is on top.
		for (int i = 0; i < 500 && !(dialog() instanceof RegSuccessDialog); i++)
			settle();
		TextView link = dialog().findViewById(id("reg_success_h5"));
		Spanned text = (Spanned) link.getText();
		// The link's first clickable span is called directly to follow the link inside the text,
		// which opens a web page.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		assertTrue(extras(startNext(WebViewActivity.class).get().getIntent()).contains("https://games.example"));
		// Confirming the success dialog logs the new account in, and the login data carries its
		// phone.
		click(dialog(), "register_success");
		assertEquals(phone, await(CALLBACK_LOGIN, RESULT_OK).getJSONObject("Data").getString("Phone"));
	}

	@Test
	public void registerDialogChecksInputAndShowsServerAnswers() throws Exception
	{
		String taken = newPhone();
		register(taken, "abc12345");
		Dialog reg = fromLogin("login_free_register");
		click(reg, "reg_verify_code");
		// Asking for a code with no phone draws alert 2.
		assertEquals(string("register_get_back_password_alert_2"), text(reg, "reg_alert"));
		type(reg, "reg_phone", taken);
		click(reg, "reg_register");
		// A phone that is already registered draws alert 6 on register.
		assertEquals(string("register_get_back_password_alert_6"), text(reg, "reg_alert"));
		fill(reg, "reg", "123456", "abcdefgh");
		click(reg, "reg_register");
		assertEquals(string("register_get_back_password_alert_7"), text(reg, "reg_alert"));
		// Typing adds to the field, so the passwords become "abcdefgh1" and "abcdefgh2" and draw
		// the mismatch alert 8.
		type(reg, "reg_pwd_first", "1");
		type(reg, "reg_pwd_again", "2");
		click(reg, "reg_register");
		assertEquals(string("register_get_back_password_alert_8"), text(reg, "reg_alert"));
		((PaysdkEditText) reg.findViewById(id("reg_pwd_again"))).getText().replace(8, 9, "1");
		// Replacing char 8 of the second field makes both "abcdefgh1"; the next alert asks for a
		// code to be requested first.
		click(reg, "reg_register");
		assertEquals(string("verify_click"), text(reg, "reg_alert"));
		click(reg, "reg_verify_code");
		// Requesting a code for the taken phone is refused by the server with register alert 1.
		awaitText(reg, "reg_alert", "register_alert_1");
		emptyAnswersShowTheNetworkError(reg, "reg_verify_code", "reg_register", "reg_alert", "/sdk2/sdk_register.php");
	}

	@Test
	public void registerWithAWrongCodeOrAnotherTokenFails() throws Exception
	{
		Dialog reg = fromLogin("login_free_register");
		String phone = newPhone();
		String code = sendCode(reg, "reg_phone", "reg_verify_code", "reg_alert", phone);
		// The wrong code is chosen to differ from the real one, whatever the real one is.
		fill(reg, "reg", code.equals("000000") ? "111111" : "000000", "abc12345");
		click(reg, "reg_register");
		awaitText(reg, "reg_alert", "register_get_back_password_alert_6");

		// A code is requested for the same phone under another token, and the six-char code field
		// is then overwritten with it; registering with it ends in the failure dialog.
		post("/sdk2/sdk_sendmsg.php", "phone", phone, "type", "1", "token", "another", "time", "0", "sign", "s");
		((PaysdkEditText) reg.findViewById(id("reg_tv_code"))).getText().replace(0, 6, server.smsCode(phone));
		click(reg, "reg_register");
		for (int i = 0; i < 500 && !(dialog() instanceof RegFailDialog); i++)
			settle();
		// Going back from the failure dialog returns to the login dialog.
		click(dialog(), "reg_fail_back");
		assertTrue(dialog() instanceof LoginDialog);
	}

	@Test
	public void findPasswordThenLoggedInWithTheNewOne() throws Exception
	{
		String phone = newPhone();
		register(phone, "abc12345");
		Dialog pwd = fromLogin("login_getbackpwd");
		assertTrue(pwd instanceof GetBackPWDDialog);
		fill(pwd, "pwd", sendCode(pwd, "pwd_phone", "pwd_get_vcode", "pwd_alert", phone), "xyz98765");
		// Submitting the new password logs the account in, without a separate login.
		click(pwd, "pwd_submit");
		assertEquals(phone, await(CALLBACK_LOGIN, RESULT_OK).getJSONObject("Data").getString("Phone"));
	}

	@Test
	public void findPasswordOfAnUnknownPhoneFails() throws Exception
	{
		Dialog pwd = fromLogin("login_getbackpwd");
		type(pwd, "pwd_phone", newPhone());
		click(pwd, "pwd_get_vcode");
		// Asking for a code for an unregistered phone fails, and submitting anyway draws
		// find-password alert 1.
		awaitText(pwd, "pwd_alert", "verify_fail");
		fill(pwd, "pwd", "123456", "xyz98765");
		click(pwd, "pwd_submit");
		awaitText(pwd, "pwd_alert", "get_back_password_alert_1");
		emptyAnswersShowTheNetworkError(pwd, "pwd_get_vcode", "pwd_submit", "pwd_alert", "/sdk2/sdk_findpw.php");
	}

	@Test
	public void agreementAndPrivacyLinksOpenTheirPages() throws Exception
	{
		Dialog reg = fromLogin("login_free_register");
		click(reg, "reg_xieyi");
		// The agreement and privacy links each open a web page whose extras hold their own
		// address.
		assertTrue(extras(startNext(WebViewActivity.class).get().getIntent()).contains("https://sdk-api.example/agreement.php"));
		click(reg, "reg_zhengce");
		assertTrue(extras(startNext(WebViewActivity.class).get().getIntent()).contains("https://sdk-api.example/serect_agreement.php"));
	}
}
