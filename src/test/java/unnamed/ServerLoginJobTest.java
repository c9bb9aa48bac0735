package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import server.RouteMateServer;
import server.TestArea;

public class ServerLoginJobTest {

    public static final class Phone implements Callable {
        public Object call() throws Exception {
            RouteMateServer server = new RouteMateServer(new TestArea("stubs/server/test-area.txt"));
            int port = server.listen("localhost:0:0:0");
            new Thread(server).start();
            try {
                EmulatorFixture.freshPhone();
                RecordCache.saveServerAddress("localhost:" + port + ":" + port + ":" + port);
                EmulatorFixture.startApp();
                StringBuffer sb = new StringBuffer();
                sb.append(EmulatorFixture.waitForText("Phone#", 15000)).append("----\n");
                MenuScreen form = (MenuScreen) EmulatorFixture.top();
                form.createMenu(0).setText("4155550199");
                form.createMenu(1).setText("Ann");
                form.createMenu(2).setText("Lee");
                EmulatorFixture.choose(form, 4);
                sb.append(EmulatorFixture.waitForText("Warning", 15000)).append("----\n");
                EmulatorFixture.choose(EmulatorFixture.top(), 4);
                sb.append(EmulatorFixture.waitForText("Drive To", 15000)).append("----\n");
                return sb.toString();
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void signUp() throws Exception {
        String seen = (String) EmulatorFixture.inFreshVm(Phone.class);
        System.out.println(seen);
        assertTrue(seen, seen.indexOf("Drive To") >= 0);
    }
}
