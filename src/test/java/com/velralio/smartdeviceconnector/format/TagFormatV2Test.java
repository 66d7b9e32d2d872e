/*
 * Plain JUnit tests of TagFormatV2.Tag's round trip: bytes from build() are read back by parse().
 * The bytes are MessagePack encrypted with EncryptUtil, as the pack helper and the decrypt in the
 * unknown-keys test show. The tests cover a fully set tag, the defaults of a new tag, how parse
 * treats unknown or missing keys, and which inputs parse rejects by returning null.
 */
package com.velralio.smartdeviceconnector.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velralio.encryptutil.EncryptUtil;

import org.junit.Test;
import org.msgpack.MessagePack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TagFormatV2Test {

    @Test
    public void builtTagParsesBackToItsValues() {
        // The setters chain and return the tag. The network objects from getLocalNetwork and
        // getP2pNetwork are held by the tag, so the values set on them reach build().
        TagFormatV2.Tag tag = TagFormatV2.Tag.create()
                .setId("SN-0042").setAdmin(false)
                .setPdlExtension(new Byte[] {TagFormatV2.PdlType.PDF, TagFormatV2.PdlType.PCL6})
                .setPortExtension(new Short[] {8081, 8080, 80});
        tag.getLocalNetwork().setMac(new Byte[] {0x0A, (byte) 0xBB, 0, 1, 2, (byte) 0xFF})
                .setHost("mfp.office").setIp(0x7F000001).setSsl(true);
        tag.getP2pNetwork().setAllowed(true).setSsid("DIRECT-mfp").setPassword("secret")
                .setHidden(true).setSecurity(TagFormatV2.WifiSecurity.WPA).setAutojoin(true)
                .setTimeout(300).setHttp(8080).setHttps(65535).setIp(0xC0A80001);

        TagFormatV2.Tag parsed = TagFormatV2.Tag.parse(tag.build());

        assertEquals(Integer.valueOf(2), parsed.getVersion());
        // The device type was never set, so it carries the default, the text mfp.
        assertEquals("mfp", parsed.getDeviceType());
        assertEquals("SN-0042", parsed.getId());
        assertFalse(parsed.getAdmin());
        // The PdlType constants PDF and PCL6 come back as 0 and 2.
        assertArrayEquals(new Byte[] {0, 2}, parsed.getPdlExtension());
        assertArrayEquals(new Short[] {8081, 8080, 80}, parsed.getPortExtension());
        TagFormatV2.Network local = parsed.getLocalNetwork();
        // Local network access was never set and defaults to allowed.
        assertTrue(local.getAllowed());
        assertArrayEquals(new Byte[] {0x0A, (byte) 0xBB, 0, 1, 2, (byte) 0xFF}, local.getMac());
        assertEquals("mfp.office", local.getHost());
        assertEquals(Integer.valueOf(0x7F000001), local.getIp());
        assertTrue(local.getSsl());
        TagFormatV2.Network p2p = parsed.getP2pNetwork();
        assertTrue(p2p.getAllowed());
        assertEquals("DIRECT-mfp", p2p.getSsid());
        assertEquals("secret", p2p.getPassword());
        assertTrue(p2p.getHidden());
        assertEquals(TagFormatV2.WifiSecurity.WPA, p2p.getSecurity());
        assertTrue(p2p.getAutojoin());
        assertEquals(Integer.valueOf(300), p2p.getTimeout());
        assertEquals(Short.valueOf((short) 8080), p2p.getHttp());
        assertEquals(Short.valueOf((short) -1), p2p.getHttps());
        assertEquals(Integer.valueOf(0xC0A80001), p2p.getIp());
    }

    @Test
    public void newTagCarriesTheDefaults() {
        // An empty built tag parses to version 2, admin on, PDL list {0, 1}, no port extension,
        // local access allowed and P2P not allowed.
        TagFormatV2.Tag parsed = TagFormatV2.Tag.parse(TagFormatV2.Tag.create().build());

        assertEquals(Integer.valueOf(2), parsed.getVersion());
        assertEquals(TagFormatV2.DeviceType.MFP, parsed.getDeviceType());
        assertNull(parsed.getId());
        assertTrue(parsed.getAdmin());
        assertArrayEquals(new Byte[] {0, 1}, parsed.getPdlExtension());
        assertNull(parsed.getPortExtension());
        assertTrue(parsed.getLocalNetwork().getAllowed());
        assertFalse(parsed.getP2pNetwork().getAllowed());
        assertNull(parsed.getP2pNetwork().getSsid());
    }

    @Test
    public void unknownKeysLoseNumbersAndMissingPartsGetDefaults() throws Exception {
        // The map holds an unknown number, a list and an unknown string beside the version and the
        // ID. All other parts are missing.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ver", 2);
        map.put("unknown", 7);
        map.put("list", Arrays.asList(1, 2));
        map.put("note", "kept");
        map.put("id", "SN-1");

        TagFormatV2.Tag parsed = TagFormatV2.Tag.parse(pack(map));

        assertEquals("SN-1", parsed.getId());
        // Missing parts get the same defaults as a newly created tag.
        assertArrayEquals(new Byte[] {0, 1}, parsed.getPdlExtension());
        assertTrue(parsed.getLocalNetwork().getAllowed());
        assertFalse(parsed.getP2pNetwork().getAllowed());
        // Decrypting build()'s output and reading it as MessagePack gives the rebuilt map as text.
        // This shows that the unknown string survives parse and build, while the unknown number
        // and the list are dropped.
        String rebuilt = new MessagePack().read(EncryptUtil.decrypt(parsed.build())).toString();
        assertTrue(rebuilt, rebuilt.contains("\"note\":\"kept\""));
        assertFalse(rebuilt, rebuilt.contains("unknown") || rebuilt.contains("list"));
    }

    @Test
    public void onlyVersionTwoMapsAreTags() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // parse returns null rather than throwing for these inputs: version 3, no version, a
        // MessagePack value that is not a map, and null.
        map.put("ver", 3);
        assertNull(TagFormatV2.Tag.parse(pack(map)));
        map.remove("ver");
        assertNull(TagFormatV2.Tag.parse(pack(map)));
        assertNull(TagFormatV2.Tag.parse(EncryptUtil.encrypt(new MessagePack().write("text"))));
        assertNull(TagFormatV2.Tag.parse(null));
    }

    /**
     * Encodes the same way build() does: MessagePack first, then EncryptUtil.encrypt.
     */
    private static byte[] pack(Map<String, Object> map) throws Exception {
        return EncryptUtil.encrypt(new MessagePack().write(map));
    }
}
