/*
 * Runs the client against a local CosmeticsServer, which is rebuilt before each test from
 * stubs/cosmetics.json, so claims and selections never carry over between tests. The tests cover
 * login, listing, claiming, selecting and signed updates, and check which exception each refusal
 * raises.
 */
package com.talvolio.resourcefulcosmetics;

import com.talvolio.resourcefulcosmetics.errors.*;
import org.junit.jupiter.api.*;
import server.CosmeticsServer;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class ResourcefulCosmeticsTest {

    static final UUID ALEX = UUID.fromString("6a2f41c3-1a3b-4c5d-8e9f-0a1b2c3d4e5f");
    static final UUID STEVE = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    CosmeticsServer server;
    ResourcefulCosmetics<String> api;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which create() reads back through
        // server.port().
        server = new CosmeticsServer(0, "stubs/cosmetics.json");
        api = create(true);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    ResourcefulCosmetics<String> create(boolean verify) {
        // Assertions::fail as the error callback makes any reported error fail the test.
        return ResourcefulCosmetics.create("http://127.0.0.1:" + server.port() + "/", verify, (id, json) -> json.get("name").getAsString(), Assertions::fail);
    }

    @Test
    void create() {
        assertEquals("Cape", api.getCosmetic("cape"));
        assertEquals("Crown", api.getSelectedCosmetic(ALEX));
        assertNull(api.getSelectedCosmetic(STEVE));
        // The one-slot array lets the lambda store the error; the assertion below requires that
        // create reports the failure through the callback rather than throwing it.
        Exception[] error = new Exception[1];
        ResourcefulCosmetics.create("http://127.0.0.1:1/", (id, json) -> id, e -> error[0] = e);
        assertNotNull(error[0]);
    }

    @Test
    void login() throws Exception {
        api.login(ALEX, "Alex", "s");
        assertTrue(api.hasSession(ALEX));
        assertThrows(UnauthorizedException.class, () -> api.login(STEVE, "Herobrine", "s"));
    }

    @Test
    void getCosmetics() throws Exception {
        assertThrows(UnauthorizedException.class, () -> api.getCosmetics(ALEX, false));
        api.login(ALEX, "Alex", "s");
        assertEquals(List.of("crown", "cape"), api.getCosmetics(ALEX, false).cosmetics());
        assertEquals("crown", api.getCosmetics(ALEX, true).selected());
    }

    @Test
    void claimCosmetic() throws Exception {
        api.login(STEVE, "Steve", "s");
        api.claimCosmetic(STEVE, "HALO");
        assertEquals(List.of("halo"), api.getCosmetics(STEVE, true).cosmetics());
        // Claiming the same code again counts as already owned and raises Forbidden, while an
        // unknown code raises NotFound.
        assertThrows(ForbiddenException.class, () -> api.claimCosmetic(STEVE, "HALO"));
        assertThrows(NotFoundException.class, () -> api.claimCosmetic(STEVE, "NONE"));
    }

    @Test
    void setAndGetCosmetic() throws Exception {
        api.login(ALEX, "Alex", "s");
        api.setAndGetCosmetic(ALEX, "cape");
        // A fresh instance without verification still sees the selection, so the selection is kept
        // by the server and not only by api.
        assertEquals("Cape", create(false).getSelectedCosmetic(ALEX));
        assertThrows(ForbiddenException.class, () -> api.setAndGetCosmetic(ALEX, "halo"));
        assertThrows(BadRequestException.class, () -> api.setAndGetCosmetic(ALEX, "none"));
        // Neither failed set changes the earlier selection.
        assertEquals("Cape", api.getSelectedCosmetic(ALEX));
    }

    @Test
    void updateCosmetics() throws Exception {
        ResourcefulCosmetics<String> other = create(true);
        api.login(ALEX, "Alex", "s");
        SignedData cape = api.setAndGetCosmetic(ALEX, "cape");
        other.updateCosmetics(cape);
        assertEquals("Cape", other.getSelectedCosmetic(ALEX));
        SignedData crown = api.setAndGetCosmetic(ALEX, "crown");
        // The cape signature paired with the crown data must fail verification.
        assertThrows(InvalidSignatureException.class, () -> other.updateCosmetics(new SignedData(crown.data(), cape.signature())));
        // An instance created with verify off refuses signed updates altogether.
        assertThrows(UnsupportedOperationException.class, () -> create(false).updateCosmetics(cape));
    }
}
