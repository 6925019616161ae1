package app.push.host;

import com.galnovio.wonderfie.image.ConfigManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.qpid.server.SystemLauncher;

/**
 * The push service's host: a real AMQP 0-9-1 broker (Apache Qpid Broker-J, in memory) on 127.0.0.1,
 * with the one account config.ini's [Push] names, and a publisher that sends a message to a queue as
 * the app's server does. Started by tests with {@link #start(int)} and by LaunchApp with
 * -Dpush.broker=true (on config.ini's [Push] port).
 */
public final class PushBroker {
    private static SystemLauncher launcher;
    private static int port;

    private PushBroker() {
    }

    /** Starts the broker once per class loader (port 0: any free port) and returns its port. */
    public static synchronized int start(int wanted) throws Exception {
        if (launcher == null) {
            port = wanted;
            if (port == 0) {
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
            }
            Properties push = ConfigManager.getInstance().getSection("Push");
            String config = "{\"name\":\"push\",\"modelVersion\":\"9.0\","
                    + "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
                    + "\"users\":[{\"name\":\"" + push.getProperty("username") + "\",\"password\":\""
                    + push.getProperty("password") + "\",\"type\":\"managed\"}]}],"
                    + "\"ports\":[{\"name\":\"AMQP\",\"port\":" + port + ",\"bindingAddress\":\"127.0.0.1\","
                    + "\"protocols\":[\"AMQP_0_9_1\"],\"authenticationProvider\":\"plain\","
                    + "\"virtualhostaliases\":[{\"name\":\"nameAlias\",\"type\":\"nameAlias\"},"
                    + "{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
                    + "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
                    + "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}";
            File work = Files.createTempDirectory("push-broker").toFile();
            File file = new File(work, "config.json");
            Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("type", "Memory");
            attributes.put("initialConfigurationLocation", file.toURI().toURL().toString());
            attributes.put("startupLoggedToSystemOut", false);
            Map<String, String> context = new HashMap<>();
            context.put("qpid.work_dir", work.getPath());
            attributes.put("context", context);
            SystemLauncher started = new SystemLauncher();
            started.startup(attributes);
            launcher = started;
        }
        return port;
    }

    /** Whether the broker runs in this class loader. */
    public static synchronized boolean running() {
        return launcher != null;
    }

    /** For runs: with -Dpush.broker=true, starts on config.ini's [Push] port. */
    public static void startFromProperties() throws Exception {
        if (Boolean.getBoolean("push.broker")) {
            start(Integer.parseInt(ConfigManager.getInstance().getString("Push", "port")));
        }
    }

    /** Points the app's [Push] setting at this broker, whatever port it runs on. */
    public static void pointApp() {
        ConfigManager.getInstance().getSection("Push").setProperty("host", "127.0.0.1");
        ConfigManager.getInstance().getSection("Push").setProperty("port", String.valueOf(port));
    }

    private static Connection connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(port);
        factory.setUsername(ConfigManager.getInstance().getString("Push", "username"));
        factory.setPassword(ConfigManager.getInstance().getString("Push", "password"));
        factory.setVirtualHost("/");
        return factory.newConnection();
    }

    /** Whether a consumer has declared this queue yet. */
    public static boolean hasQueue(String queue) throws Exception {
        Connection connection = connect();
        try {
            connection.createChannel().queueDeclarePassive(queue);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            connection.abort();
        }
    }

    /** Publishes a message body to the queue (through the default exchange). */
    public static void publish(String queue, String body) throws Exception {
        Connection connection = connect();
        try {
            Channel channel = connection.createChannel();
            channel.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
        } finally {
            connection.close();
        }
    }
}
