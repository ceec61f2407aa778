// Stands in for the operator's switch: runs standin.switchserver.SwitchServer alone (java standin.switchserver.Main [port, 7060] [data file]).
package standin.switchserver;

public final class Main {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7060;
        String data = args.length > 1 ? args[1] : "stubs/data/switch.properties";
        SwitchServer server = new SwitchServer(port, data).start();
        System.out.println("switch listening on 127.0.0.1:" + server.getPort() + " with " + data);
        Thread.currentThread().join();
    }
}
