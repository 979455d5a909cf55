import com.talvolio.resourcefulcosmetics.ResourcefulCosmetics;
import com.talvolio.resourcefulcosmetics.SignedData;

import java.util.UUID;

// What a mod does: args are the endpoint, a player's UUID and name, a code and a cosmetic id.
public class Example {

    public static void main(String[] args) throws Exception {
        // Verification is on, so signed proofs can be fed to updateCosmetics. The mapper turns
        // each cosmetic's JSON into its "name", and errors are only printed.
        ResourcefulCosmetics<String> api = ResourcefulCosmetics.create(args[0], true, (id, json) -> json.get("name").getAsString(), Exception::printStackTrace);
        UUID player = UUID.fromString(args[1]);
        api.login(player, args[2], "example");
        api.claimCosmetic(player, args[3]);
        System.out.println("Owned: " + api.getCosmetics(player, true).cosmetics());
        SignedData proof = api.setAndGetCosmetic(player, args[4]);
        // With verification off, this call throws UnsupportedOperationException, as the tests
        // show.
        api.updateCosmetics(proof);
        System.out.println("Selected: " + api.getSelectedCosmetic(player));
    }
}
