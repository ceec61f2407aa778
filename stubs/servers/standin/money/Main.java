// Stands in for the money-transfer server: runs standin.money.MoneyServer alone (java standin.money.Main [port, 7062] [data file]).
package standin.money;

import java.nio.file.Paths;

public final class Main {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7062;
        String file = args.length > 1 ? args[1] : "stubs/data/money.txt";
        MoneyServer server = new MoneyServer(Paths.get(file));
        System.out.println("money-transfer stand-in on 127.0.0.1:" + server.start(port) + " with " + file);
        Thread.currentThread().join();
    }
}
