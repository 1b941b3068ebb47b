/*
 * Drives the login screen: picking a saved server from the server dialog, refusing empty fields in
 * a fixed order, escaping XML in the credentials, turning server replies into toasts or the error
 * dialog, and logging in unaided from a saved user and a flagged server. Each test starts from a
 * fresh database holding one server, and the screen is built after that server is saved so the
 * dialog can list it. Tests that need replies start the server first, then wait with until for the
 * toast, the dialog or the finish, since these appear only after the exchange.
 */
package com.android.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppContext;
import com.android.clues.bl.IpData;
import com.android.clues.bl.LoginData;
import com.android.clues.bl.SocketServer;
import com.android.clues.ui.activity.CluesMainActivity;
import com.android.clues.ui.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: choosing the server and logging in. */
public class LoginTest extends AppCase {

	private LoginActivity login;

	@Before
	public void loginScreen() {
		installDb();
		IpData.addData("本机", "127.0.0.1");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void chosenServerIsShownAndFlaggedForNextTime() {
		login.findViewById(R.id.login_ip_ima).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.set_ip);
		// Only the server added in @Before is listed, so there is one row.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("127.0.0.1", ((TextView) login.findViewById(R.id.login_ip)).getText().toString());
		// Picking a row both fills the IP field and flags that server, so getFlagData returns it
		// as the one to use next time.
		assertEquals("127.0.0.1", IpData.getFlagData().getString(0, "ip"));
		assertTrue(!dialog.isShowing());
		// Tapping the IP text opens the same dialog as the icon, and its cancel button closes it
		// without a choice.
		login.findViewById(R.id.login_ip).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.set_ip_cancle).performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnyRequest() {
		// The fields are checked in the order user name, password, IP. Each tap fills one more
		// field, and the IP field stays empty because no server was chosen, so the third tap stops
		// at the IP check.
		tapLogin(login, "", "");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		tapLogin(login, "demo", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		tapLogin(login, "demo", "123456");
		assertEquals("IP不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void markupInUserOrPasswordIsEscapedInTheLoginMessage() {
		((TextView) login.findViewById(R.id.login_ip)).setText("127.0.0.1");
		// Example: user a<b and password c&d must appear as a&lt;b and c&amp;d inside the login
		// message, so markup in a field cannot break the message's tags.
		tapLogin(login, "a<b", "c&d");
		assertTrue(((String) field(login, "loginMsg")).startsWith("<Login><UserName>a&lt;b</UserName><PassWord>c&amp;d</PassWord>"));
	}

	@Test
	public void serverAnswersAreToldToTheUser() throws Exception {
		startServer();
		((TextView) login.findViewById(R.id.login_ip)).setText("127.0.0.1");
		// Each row holds a user name, a password and the toast expected for the server's answer to
		// them.
		String[][] cases = { { "demo", "wrong", "用户名或密码错误" }, { "old", "123456", "用户有效期已过期" },
				{ "fixed", "123456", "该用户只能用限定的IP登陆" } };
		for (String[] c : cases) {
			tapLogin(login, c[0], c[1]);
			until(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// With the server stopped, the same login must end in the connection-failure toast and
		// save no user.
		server.stop();
		server = null;
		tapLogin(login, "demo", "123456");
		until(() -> "登陆失败，服务器连接失败或网络断开".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("登陆失败，服务器连接失败或网络断开", ShadowToast.getTextOfLatestToast());
		assertEquals(0, LoginData.getData().getRowCount());
	}

	@Test
	public void acceptedLoginSavesTheUserAndOpensTheMainScreen() throws Exception {
		startServer();
		((TextView) login.findViewById(R.id.login_ip)).setText("127.0.0.1");
		tapLogin(login, "demo", "123456");
		// A successful login finishes the login screen, so waiting for isFinishing waits for the
		// whole exchange.
		until(() -> login.isFinishing());
		assertEquals(CluesMainActivity.class.getName(), startedClass(nextStarted()));
		// The accepted credentials are saved for the next start, and the user name is kept in
		// AppContext.
		assertEquals("123456", LoginData.getData().getString(0, "PassWord"));
		assertEquals("demo", AppContext.userName);
	}

	@Test
	public void refusedTcpLoginShowsTheLoginErrorDialog() throws Exception {
		startServer();
		AppContext.HOST = "127.0.0.1";
		// The SocketServer gets a login message for user old and the login screen's handler, so
		// its reply comes back through the screen and shows the one-line tips dialog.
		AppContext.ss = new SocketServer("<Login><UserName>old</UserName><PassWord>123456</PassWord></Login>", login.myHandler);
		AppContext.ss.start();
		until(() -> ShadowDialog.getLatestDialog() != null);
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.one_word_tips_text);
		// The dialog text must equal the LOGINERROR entry for 10.
		assertEquals(AppContext.LOGINERROR.get(10), text.getText().toString());
	}

	@Test
	public void savedUserAndFlaggedServerLogInByThemselves() throws Exception {
		startServer();
		// With this server flagged and a user saved before the screen is built, creating the
		// screen alone must log in and open the main screen without any tap.
		IpData.changeData("本机", "127.0.0.1");
		LoginData.insertData("demo", "123456");
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		until(() -> again.isFinishing());
		assertEquals(CluesMainActivity.class.getName(), startedClass(nextStarted()));
	}
}
