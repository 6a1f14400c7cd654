package bg.market.launcher.agent;

import java.io.IOException;

// SKELETON: filled by issue 6.
public final class AgentApi {

    public AgentApi(Agent agent, LocalJwt jwt) {
    }

    public void start(int port) throws IOException {
    }
}
