package mongostub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

/**
 * Stand-in for a MongoDB server, for tests and the example only: the in-memory server of
 * mongo-java-server on a loopback port. It does not create capped collections, so a capped
 * "create" is taken as a plain one; everything else is handed on unchanged.
 */
public class MongoStandIn {

    /**
     * Starts a new empty server and returns its connection string.
     */
    public static String start() {
        MongoServer server = new MongoServer(new MemoryBackend() {
            @Override
            public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
                if ("create".equalsIgnoreCase(command)) {
                    query.remove("capped");
                    query.remove("size");
                    query.remove("max");
                }
                return super.handleCommand(channel, databaseName, command, query);
            }
        });
        return server.bindAndGetConnectionString();
    }
}
