/*
 * Tests the launched game's ChatClientAdapter against a ChatServer on this machine, and add a raw
 * SmartFox client as a second player where a room needs two users. Every adapter call is
 * asynchronous, and its result reaches the engine as a named callback that Engine records. The
 * tests pump the main looper through await and waitFor until the expected number of those calls
 * has arrived. Setup resets the Engine record, starts the server on a free port and launches the
 * game. Teardown disconnects both clients before stopping the server, so no login outlives a test.
 */
package com.ralvanex.icefarm.ru;

import com.ralvanex.acountry.ChatClientAdapter;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.chatserver.ChatServer;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.entities.User;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the launched game's ChatClientAdapter against the chat server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Every login, room lookup and server query uses this zone, since the server keys users and
     * rooms by it.
     */
    private static final String HOST = "127.0.0.1", ZONE = "IceFarm";
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and its own
     * empty rooms.
     */
    private final ChatServer server = new ChatServer();
    /**
     * The SmartFox listener adds events from the client's own thread, and the blocking queue lets
     * next wait for them with a timeout.
     */
    private final BlockingQueue<BaseEvent> otherEvents = new LinkedBlockingQueue<BaseEvent>();
    private ActivityController<IceFarm> controller;
    private ChatClientAdapter chat;
    /**
     * Only twoPlayersChatInOneRoom sets this, so teardown disconnects it only when it is non-null.
     */
    private SmartFox other;

    @Before
    public void setUp() throws Exception {
        // Resetting before the launch means call counts start from zero, so waitFor(..., 1) always
        // refers to this test's first call.
        Engine.reset();
        // Port 0 lets the OS pick a free port, and the tests read it back through getPort.
        server.start(0);
        controller = Device.launch();
        chat = GameMain.instance().getChatClientAdapter();
    }

    @After
    public void tearDown() throws Exception {
        // The count is taken before disconnecting so the wait asks for one call more than is
        // already recorded; after a test that already saw one loss, this waits for the second.
        if (chat.isConnectionCompleted()) { // the engine stand-in's login state outlives the test
            int lost = Engine.calls("handleConnectionLost").size();
            chat.disconnect();
            waitFor("handleConnectionLost", lost + 1);
        }
        if (other != null) {
            other.disconnect();
        }
        // The server stops only after both clients have disconnected, so their sessions close
        // while it is still running.
        server.stop();
        Device.close(controller);
    }

    /** Runs the main looper (where the adapter posts its events) until done, for at most 5 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At 500 rounds with a 10 ms sleep each, the wait is bounded to about five seconds plus
        // the time spent running the looper.
        for (int i = 0; ; i++) {
            // The looper is drained before each check; otherwise the callbacks the adapter posts
            // to it would never run and the condition could not change.
            shadowOf(getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // This is reached only after a failed check, and the message lists every engine call
            // so far to show what arrived instead.
            assertTrue("timed out; the engine got " + Engine.names(), i < 500);
            Thread.sleep(10);
        }
    }

    /** The arguments of the count-th call of method, once the engine has had it. */
    private static List<String> waitFor(final String method, final int count) throws Exception {
        await(() -> Engine.calls(method).size() >= count);
        // The count is 1-based: a count of 2 waits for two calls and returns the arguments of the
        // second.
        return Engine.calls(method).get(count - 1);
    }

    private BaseEvent next(String type) throws InterruptedException {
        // Each poll waits up to 5 s, and events of other types are discarded, so an earlier event
        // of the wanted type cannot be read twice.
        for (BaseEvent e; (e = otherEvents.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        // Thrown only when a poll times out without a matching event.
        throw new AssertionError("the other client got no " + type);
    }

    private void connectAndLogin() throws Exception {
        // The login goes out only after the connection callback, since the adapter ignores a login
        // before it is connected.
        chat.connect(HOST, server.getPort());
        waitFor("handleConnectionCompleted", 1);
        chat.login("Ann", "secret", ZONE);
        waitFor("handleLoginCompleted", 1);
    }

    @Test
    public void twoPlayersChatInOneRoom() throws Exception {
        other = new SmartFox();
        // Listeners are added only for the four event types that next is asked for in this test.
        for (String type : new String[] {"connection", "login", "roomJoin", "publicMessage"}) {
            other.addEventListener(type, otherEvents::add);
        }
        other.connect(HOST, server.getPort());
        assertEquals(true, next("connection").getArguments().get("success"));
        other.send(new LoginRequest("Bob", "", ZONE));
        next("login");
        // The second argument makes the client join the room it creates, which the following
        // roomJoin wait depends on.
        other.send(new CreateRoomRequest(new RoomSettings("farm"), true));
        next("roomJoin");
        // The message and the notification are posted before the adapter joins, so they must
        // appear in the history that the join delivers.
        other.send(new PublicMessageRequest("hello"));
        next("publicMessage");
        server.postNotification(ZONE, "farm", "harvest time");

        // Tunneling is off by default and is switched on before connecting, so the server records
        // the http transport for this user.
        assertFalse(chat.isHttpTunnelingEnabled());
        chat.setHttpTunnelingEnabled(true);
        // A timestamp taken before the login bounds the server time, which arrives as the first
        // argument of handleLoginCompleted.
        long before = System.currentTimeMillis();
        connectAndLogin();
        // This returns the call already recorded by connectAndLogin without waiting again.
        long serverTime = Long.parseLong(waitFor("handleLoginCompleted", 1).get(0));
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
        assertEquals("http", server.getTransport(ZONE, "Ann"));
        assertEquals("secret", server.getLoginParams(ZONE, "Ann").get("pass"));

        chat.joinChat("farm", "");
        List<String> joined = waitFor("handleChatJoinCompleted", 1);
        // The first argument of the join callback holds earlier room messages as JSON, and the
        // second holds the notification.
        assertTrue(joined.get(0), joined.get(0).contains("\"user\":\"Bob\",\"message\":\"hello\""));
        assertTrue(joined.get(1), joined.get(1).contains("harvest time"));
        // Users are listed in the order they joined the room.
        assertEquals(Arrays.asList("Bob", "Ann"), server.getRoomUsers(ZONE, "farm"));

        other.send(new PublicMessageRequest("hi Ann"));
        next("publicMessage");
        assertEquals(Arrays.asList("Bob", "hi Ann"), waitFor("handleMessageReceived", 1));
        // The adapter keeps the room's message log under the "messages" key.
        assertTrue(chat.getChatStringValue("messages").contains("hi Ann"));
        chat.sendMessage("hi Bob");
        // The second client hearing the message shows that it went through the server with the
        // adapter's user as sender.
        BaseEvent heard = next("publicMessage");
        assertEquals("Ann", ((User) heard.getArguments().get("sender")).getName());
        assertEquals("hi Bob", heard.getArguments().get("message"));

        server.sendCommandToUser(ZONE, "Ann", "gift");
        assertEquals(Arrays.asList("gift"), waitFor("handleCommandMessageReceived", 1));

        // The server delays its ping replies by 100 ms, so the average ping time can only reach
        // 100 once the lag monitor has measured real replies.
        server.setPingDelay(100);
        chat.enableLagMonitor(true, 1, 5);
        await(() -> chat.getAveragePingTime() >= 100);

        chat.disconnect();
        waitFor("handleConnectionLost", 1);
        assertFalse(chat.isConnectionCompleted());
        // A disconnect makes the server drop the adapter's user from the room.
        assertEquals(Arrays.asList("Bob"), server.getRoomUsers(ZONE, "farm"));
    }

    @Test
    public void loginOnlyWhenConnectedAndNotYetLoggedIn() throws Exception {
        // A login before any connection must be dropped; connectAndLogin then expects exactly one
        // login completion and one user on the server.
        chat.login("Ann", "", ZONE);
        connectAndLogin();
        assertEquals(1, Engine.calls("handleLoginCompleted").size());
        assertEquals(Arrays.asList("Ann"), server.getUserNames(ZONE));

        // A second login would be refused by the server; the join after it shows that none went out.
        chat.login("Bob", "", ZONE);
        // The room is created and joined after the second login; a completed join with no login
        // failure shows that the second login never reached the server.
        chat.createChat("farm");
        waitFor("handleChatJoinCompleted", 1);
        assertFalse(Engine.names().contains("handleLoginFailed"));
    }

    @Test
    public void joinWaitsForTheLoginAndMessagesForTheJoin() throws Exception {
        // The room exists on the server so a join can succeed once the login is done.
        server.createRoom(ZONE, "farm", "");
        chat.connect(HOST, server.getPort());
        waitFor("handleConnectionCompleted", 1);
        // A join asked for before the login; the test later checks that no join failure reached
        // the engine.
        chat.joinChat("farm", "");
        chat.login("Ann", "", ZONE);
        waitFor("handleLoginCompleted", 1);
        // Sent before any join has completed, so the message must not reach the room; the
        // room-variable check at the end proves it.
        chat.sendMessage("early");
        chat.joinChat("farm", "");
        // An empty history shows the room holds no messages, including the early one.
        assertEquals("[]", waitFor("handleChatJoinCompleted", 1).get(0));
        assertFalse(Engine.names().contains("handleChatJoinFailed"));

        chat.sendMessage("now");
        assertEquals(Arrays.asList("Ann", "now"), waitFor("handleMessageReceived", 1));
        // The server keeps the room's message log in the "messages" room variable.
        assertFalse(server.getRoomVariable(ZONE, "farm", "messages").contains("early"));
    }

    @Test
    public void failedConnectionReachesTheEngine() throws Exception {
        int port;
        // The socket is bound to a free port and then closed, so a connection to that port is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            port = closed.getLocalPort();
        }
        chat.connect(HOST, port);
        waitFor("handleConnectionFailed", 1);
        assertFalse(chat.isConnectionCompleted());
        assertFalse(Engine.names().contains("handleConnectionCompleted"));

        // A failed connection leaves the adapter able to connect again.
        chat.connect(HOST, server.getPort());
        waitFor("handleConnectionCompleted", 1);
    }

    @Test
    public void wrongRoomFailsTheJoinUntilItIsCreated() throws Exception {
        connectAndLogin();
        // No room of this name exists yet, so the join fails.
        chat.joinChat("nosuch", "");
        waitFor("handleChatJoinFailed", 1);
        assertFalse(chat.isChatJoinCompleted());
        // A failed join leaves the message log empty.
        assertEquals("", chat.getChatStringValue("messages"));

        chat.createChat("nosuch");
        // createChat makes the room and joins it, and a new room gives an empty list for both the
        // history and the notifications.
        assertEquals(Arrays.asList("[]", "[]"), waitFor("handleChatJoinCompleted", 1));
        assertTrue(chat.isChatJoinCompleted());
        assertEquals(Arrays.asList("Ann"), server.getRoomUsers(ZONE, "nosuch"));
    }

    @Test
    public void lostConnectionEndsLoginAndJoinUntilTheNextConnection() throws Exception {
        connectAndLogin();
        chat.createChat("farm");
        waitFor("handleChatJoinCompleted", 1);

        // The server cuts the user off, which reaches the adapter as a lost connection.
        server.disconnectUser(ZONE, "Ann");
        waitFor("handleConnectionLost", 1);
        assertFalse(chat.isConnectionCompleted());
        assertFalse(chat.isLoginCompleted());
        assertFalse(chat.isChatJoinCompleted());

        chat.connect(HOST, server.getPort());
        // The count is 2 because the first completion came from connectAndLogin.
        waitFor("handleConnectionCompleted", 2);
        chat.login("Ann", "", ZONE);
        waitFor("handleLoginCompleted", 2);
        // Only one user of this name remains, so the old session did not outlive the lost
        // connection.
        assertEquals(Arrays.asList("Ann"), server.getUserNames(ZONE));
    }
}
