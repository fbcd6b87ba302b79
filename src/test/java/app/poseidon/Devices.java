package app.poseidon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import standin.DeviceServer;

/** The device stand-ins of one test: each serves its own folder and stops when the test ends. */
class Devices extends ExternalResource {
    final TemporaryFolder files = new TemporaryFolder();
    private final List<DeviceServer> servers = new ArrayList<DeviceServer>();

    @Override
    protected void before() throws IOException {
        files.create();
    }

    @Override
    protected void after() {
        for (DeviceServer server : servers) server.stop();
        files.delete();
    }

    /** A copy of a device's data from stubs/devices, for a stand-in to serve and a test to change. */
    File copy(String name) throws IOException {
        File folder = files.newFolder();
        for (File file : new File(App.STUBS, "devices/" + name).listFiles())
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        return folder;
    }

    DeviceServer serve(File folder, int port, String credentials) throws IOException {
        DeviceServer server = new DeviceServer(port, folder, credentials);
        servers.add(server);
        return server;
    }

    /** The address of a stand-in's values.xml. */
    static String url(DeviceServer server) {
        return "http://127.0.0.1:" + server.getPort() + "/values.xml";
    }

    /** Serves a folder on a free port: the address of its values.xml. */
    String serve(File folder) throws IOException {
        return url(serve(folder, 0, null));
    }

    /** Serves a copy of the named data on a free port: the address of its values.xml. */
    String serve(String name) throws IOException {
        return serve(copy(name));
    }
}
