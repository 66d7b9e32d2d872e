/*
 * Reads and writes a version 2 tag payload: a MessagePack map holding a device type, an id, an
 * admin flag, an "nw" map with "local" and "p2p" network maps, and an "ext" map of PDL and port
 * lists, passed through EncryptUtil in both directions. Tag.create builds a tag filled with
 * defaults from Attribute, and Tag.build packs the whole map and encrypts it. Tag.parse decrypts
 * the bytes, unpacks the first MessagePack value and converts it with parseMap, which narrows each
 * integer or array to the Java type that Attribute gives for its key. Tag keeps the result only
 * when "ver" equals 2. A Tag and its two Network objects share the same nested maps by reference,
 * so setters on either write straight into what build packs.
 */
package com.velralio.smartdeviceconnector.format;

import com.velralio.encryptutil.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;
import org.msgpack.unpacker.UnpackerIterator;

import timber.log.Timber;

/**
 * タグのフォーマット(version 2x)
 *
 */
public class TagFormatV2 {

	/**
	 * タグキー定義
	 */
	private static enum Attribute {
		/**
		 * Each constant ties a wire key to the Java type that parseMap narrows its values to, plus
		 * a default. Only the VERSION, TYPE, ADMIN and PDL defaults are written into new tags by
		 * the Tag constructors, and VERSION's Integer 2 is also the value parse requires.
		 */
		VERSION("ver", ValueType.INT, 2),
		TYPE("type", ValueType.STRING, DeviceType.MFP),
		ID("id", ValueType.STRING, null),
		ADMIN("admin", ValueType.BOOLEAN, true),
		NETWORKS("nw", ValueType.MAP, new HashMap()),
		EXTENSION("ext", ValueType.MAP, new HashMap()),
		LOCAL("local", ValueType.MAP, new HashMap()),
		P2P("p2p", ValueType.MAP, null),
		ALLOWED("allowed", ValueType.BOOLEAN, true),
		SSID("ssid", ValueType.STRING, null),
		PASSWORD("pw", ValueType.STRING, null),
		HIDDEN("hidden", ValueType.BOOLEAN, false),
		SECURITY("sec", ValueType.BYTE, WifiSecurity.NONE),
		AUTOJOIN("autojoin", ValueType.BOOLEAN, true),
		TIMEOUT("timeout", ValueType.INT, null),
		MAC("mac", ValueType.BYTE, null),
		HOST("host", ValueType.STRING, null),
		IP("ip", ValueType.INT, 0),
		HTTP("http", ValueType.SHORT, (short) 80),
		HTTPS("https", ValueType.SHORT, (short) 443),
		SSL("ssl", ValueType.BOOLEAN, false),
		PDL("pdl", ValueType.BYTE, new Byte[] {PdlType.PDF, PdlType.RPCS}),
		PORT("port", ValueType.SHORT, new Short[] {8080}),
		UNKNOWN("", ValueType.UNKNOWN, null);

		private final String key;

		private final ValueType type;

		/**
		 * Default value; may be null when the key has no default.
		 */
		private final Object value;

		private Attribute(final String key, final ValueType type, final Object value) {
			this.key = key;
			this.type = type;
			this.value = value;
		}

		/**
		 * タグキーを取得する。
		 *
		 * @return タグキー
		 */
		public String key() {
			return key;
		}

		public ValueType type() {
			return type;
		}

		public Object value() {
			return value;
		}

		/**
		 * タグキーから該当する定数を取得する。
		 *
		 * @param key
		 *            タグキー
		 * 
		 * @return 該当するタグキーの定数
		 */
		public static Attribute keyOf(String key) {
			// Linear scan over every constant, comparing by equals, so a null key or an unlisted
			// key such as "foo" falls through to UNKNOWN.
			for (Attribute attribute : Attribute.values()) {
				if (attribute.key().equals(key)) {
					return attribute;
				}
			}

			// UNKNOWN has type UNKNOWN, so parseMap drops integer and array values stored under
			// unlisted keys.
			return Attribute.UNKNOWN;
		}
	}

	private enum ValueType {
		/**
		 * Each name is the simple class name of an array of that element type, for example
		 * "Byte[]", which is what nameOf matches against the template array in parseArraay.
		 */
		BYTE(Byte[].class.getSimpleName()),
		SHORT(Short[].class.getSimpleName()),
		INT(Integer[].class.getSimpleName()),
		LONG(Long[].class.getSimpleName()),
		STRING(String[].class.getSimpleName()),
		BOOLEAN(Boolean[].class.getSimpleName()),
		MAP(Map[].class.getSimpleName()),
		UNKNOWN(Object[].class.getSimpleName());

		private final String name;

		private ValueType(final String name) {
			this.name = name;
		}

		/**
		 * 配列のクラス名から該当する定数を取得する。
		 *
		 * @param name
		 *            配列のクラス名
		 * 
		 * @return 該当する配列のクラス名の定数
		 */
		public static ValueType nameOf(String name) {
			// Example: a Short[] template has the simple name "Short[]", which matches SHORT; an
			// unlisted array class gives UNKNOWN, and parseArraay then adds no elements.
			for (ValueType type : ValueType.values()) {
				if (type.name.equals(name)) {
					return type;
				}
			}

			return ValueType.UNKNOWN;
		}
	}

	/**
	 * タグ機器種別
	 */
	public static class DeviceType {
		/** 複合機 */
		public static final String MFP = "mfp";

		/** プロジェクタ */
		public static final String PJS = "pjs";

		/** 電子黒板 */
		public static final String IWB = "iwb";
	}

	/**
	 * PDL種別
	 */
	public static class PdlType {
		/** PDF */
		public static final Byte PDF = 0x0;

		/** RPCS */
		public static final Byte RPCS = 0x1;

		/** PCL6 */
		public static final Byte PCL6 = 0x2;

		/** RPCSR */
		public static final Byte RPCSR = 0x3;
	}

	/**
	 * Byte codes stored under the "sec" key of a network map.
	 */
	public static class WifiSecurity {
		/** Open */
		public static final Byte NONE = 0x0;

		/** WEP */
		public static final Byte WEP = 0x1;

		/** WPA */
		public static final Byte WPA = 0x2;
	}

	/**
	 * Thin typed view over one network map. The map is held by reference, so setter writes land
	 * directly in the Tag's "nw" structure that build packs.
	 */
	public static class Network {
		private final Map<String, Object> mMap;

		/**
		 * Starts a fresh map holding only "allowed". Tag passes true for the local network and
		 * false for p2p.
		 */
		private Network(Boolean allowed) {
			Timber.v("Network(Boolean) - start"); //$NON-NLS-1$

			mMap = new HashMap();
			mMap.put(Attribute.ALLOWED.key(), allowed);

			Timber.v("Network(Boolean) - end"); //$NON-NLS-1$
		}

		/**
		 * Wraps the given map as is, without copying, so parsed data and later edits share one
		 * map.
		 */
		private Network(Map<String, Object> map) {
			Timber.v("Network(Map<String, Object>) - start"); //$NON-NLS-1$

			mMap = map;

			Timber.v("Network(Map<String, Object>) - end"); //$NON-NLS-1$
		}

		public Network setAllowed(Boolean allowed) {
			Timber.v("setAllowed(Boolean) - start"); //$NON-NLS-1$

			// Each setter ignores null, so passing null keeps an earlier value rather than
			// removing the key; every setter returns this for chaining.
			if (allowed != null) {
				mMap.put(Attribute.ALLOWED.key(), allowed);
			}

			Timber.v("setAllowed(Boolean) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setSsid(String ssid) {
			Timber.v("setSsid(String) - start"); //$NON-NLS-1$

			if (ssid != null) {
				mMap.put(Attribute.SSID.key(), ssid);
			}

			Timber.v("setSsid(String) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setPassword(String password) {
			Timber.v("setPassword(String) - start"); //$NON-NLS-1$

			if (password != null) {
				mMap.put(Attribute.PASSWORD.key(), password);
			}

			Timber.v("setPassword(String) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setHidden(Boolean hidden) {
			Timber.v("setHidden(Boolean) - start"); //$NON-NLS-1$

			if (hidden != null) {
				mMap.put(Attribute.HIDDEN.key(), hidden);
			}

			Timber.v("setHidden(Boolean) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setSecurity(Byte security) {
			Timber.v("setSecurity(Byte) - start"); //$NON-NLS-1$

			if (security != null) {
				mMap.put(Attribute.SECURITY.key(), security);
			}

			Timber.v("setSecurity(Byte) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setAutojoin(Boolean autojoin) {
			Timber.v("setAutojoin(Boolean) - start"); //$NON-NLS-1$

			if (autojoin != null) {
				mMap.put(Attribute.AUTOJOIN.key(), autojoin);
			}

			Timber.v("setAutojoin(Boolean) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setTimeout(Integer timeout) {
			Timber.v("setTimeout(Integer) - start"); //$NON-NLS-1$

			if (timeout != null) {
				mMap.put(Attribute.TIMEOUT.key(), timeout);
			}

			Timber.v("setTimeout(Integer) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setMac(Byte[] mac) {
			Timber.v("setMac(Byte[]) - start"); //$NON-NLS-1$

			if (mac != null) {
				mMap.put(Attribute.MAC.key(), mac);
			}

			Timber.v("setMac(Byte[]) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setHost(String host) {
			Timber.v("setHost(String) - start"); //$NON-NLS-1$

			if (host != null) {
				mMap.put(Attribute.HOST.key(), host);
			}

			Timber.v("setHost(String) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setIp(Integer ip) {
			Timber.v("setIp(Integer) - start"); //$NON-NLS-1$

			if (ip != null) {
				mMap.put(Attribute.IP.key(), ip);
			}

			Timber.v("setIp(Integer) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setHttp(Integer http) {
			Timber.v("setHttp(Integer) - start"); //$NON-NLS-1$

			if (http != null) {
				// The Integer is narrowed to a Short to match the SHORT type that parseMap uses
				// for "http". Values above 32767 wrap around, for example 40000 becomes -25536,
				// while 443 stays 443.
				mMap.put(Attribute.HTTP.key(), http.shortValue());
			}

			Timber.v("setHttp(Integer) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setHttps(Integer https) {
			Timber.v("setHttps(Integer) - start"); //$NON-NLS-1$

			if (https != null) {
				mMap.put(Attribute.HTTPS.key(), https.shortValue());
			}

			Timber.v("setHttps(Integer) - end"); //$NON-NLS-1$
			return this;
		}

		public Network setSsl(Boolean ssl) {
			Timber.v("setSsl(Boolean) - start"); //$NON-NLS-1$

			if (ssl != null) {
				mMap.put(Attribute.SSL.key(), ssl);
			}

			Timber.v("setSsl(Boolean) - end"); //$NON-NLS-1$
			return this;
		}

		public Boolean getAllowed() {
			// Getters cast whatever is stored under the key, returning null when the key is
			// absent. A value of another Java type, such as a port stored as Integer, throws
			// ClassCastException.
			return (Boolean) mMap.get(Attribute.ALLOWED.key());
		}

		public String getSsid() {
			return (String) mMap.get(Attribute.SSID.key());
		}

		public String getPassword() {
			return (String) mMap.get(Attribute.PASSWORD.key());
		}

		public Boolean getHidden() {
			return (Boolean) mMap.get(Attribute.HIDDEN.key());
		}

		public Byte getSecurity() {
			return (Byte) mMap.get(Attribute.SECURITY.key());
		}

		public Boolean getAutojoin() {
			return (Boolean) mMap.get(Attribute.AUTOJOIN.key());
		}

		public Integer getTimeout() {
			return (Integer) mMap.get(Attribute.TIMEOUT.key());
		}

		public Byte[] getMac() {
			return (Byte[]) mMap.get(Attribute.MAC.key());
		}

		public String getHost() {
			return (String) mMap.get(Attribute.HOST.key());
		}

		public Integer getIp() {
			return (Integer) mMap.get(Attribute.IP.key());
		}

		public Short getHttp() {
			return (Short) mMap.get(Attribute.HTTP.key());
		}

		public Short getHttps() {
			return (Short) mMap.get(Attribute.HTTPS.key());
		}

		public Boolean getSsl() {
			return (Boolean) mMap.get(Attribute.SSL.key());
		}

		/**
		 * 妥当性確認を行う。
		 * 
		 * @return 妥当な場合<code>true</code><br>
		 *         妥当でない場合<code>false</code>
		 */
		public boolean validate() {
			Timber.v("validate() - start"); //$NON-NLS-1$

			Boolean result = true;

			Timber.v("validate() - end"); //$NON-NLS-1$
			return result;
		}

		/**
		 * Exposes the backing map so the Tag constructors can link it into the "nw" map.
		 */
		private Map<String, Object> getMap() {
			return mMap;
		}
	}

	/**
	 * タグ情報
	 */
	public static class Tag {
		/**
		 * Root map that build serializes; the three other maps and both Networks hang off it by
		 * reference.
		 */
		private final Map<String, Object> mMap;

		private final Map<String, Object> mNetworks;

		private final Map<String, Object> mExtension;

		private final Network mLocal;

		private final Network mP2p;

		/**
		 * Returns a tag holding the defaults set by the private no-argument constructor.
		 */
		public static Tag create() {
			Timber.v("create() - start"); //$NON-NLS-1$

			Tag data = new Tag();

			Timber.v("create() - end"); //$NON-NLS-1$
			return data;
		}

		/**
		 * Returns null in three cases: null input, a decrypted stream with no MessagePack value,
		 * or a map whose "ver" is not Integer 2. Only the first top-level value is read, and any
		 * bytes after it are ignored.
		 */
		public static Tag parse(byte[] data) {
			Timber.v("parse(byte[]) - start"); //$NON-NLS-1$

			Tag result = null;

			if (data == null) {
				Timber.w("parse(byte[]) - warn [data is null]"); //$NON-NLS-1$
			} else {
				// deserialize
				ByteArrayInputStream bis = new ByteArrayInputStream(EncryptUtil.decrypt(data));
				Unpacker unpacker = new MessagePack().createUnpacker(bis);
				UnpackerIterator iterator = unpacker.iterator();

				if (!iterator.hasNext()) {
					Timber.w("parse(byte[]) - warn [hasNext is false]"); //$NON-NLS-1$
				} else {
					// parseMap turns "ver" into an Integer because VERSION is typed INT. Example:
					// {"ver": 2} yields Integer 2, which equals VERSION's default, so the tag is
					// accepted; "ver": 3, or no "ver" at all, leaves result null.
					Map<String, Object> map = TagFormatV2.parseMap(iterator.next());
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					if ((map != null) && Attribute.VERSION.value().equals(map.get(Attribute.VERSION.key()))) {
						result = new Tag(map);
					}

					Timber.v("parse(byte[]) - end"); //$NON-NLS-1$
				}
			}

			return result;
		}

		/**
		 * Packs mMap, with its nested "nw" and "ext" maps, into MessagePack and then encrypts the
		 * bytes. If packing or encryption throws IOException, the trace is printed and null is
		 * returned.
		 */
		public byte[] build() {
			Timber.v("build() - start"); //$NON-NLS-1$

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Packer packer = new MessagePack().createPacker(out);
			byte[] result = null;

			try {
				// Everything reachable from mMap is written, including the default local and p2p
				// maps and the PDL list added by the constructors.
				packer.write(mMap);

				result = EncryptUtil.encrypt(out.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			Timber.v("build() - end"); //$NON-NLS-1$
			return result;
		}

		public Tag setDeviceType(String type) {
			Timber.v("setDeviceType(String) - start"); //$NON-NLS-1$

			if (type != null) {
				mMap.put(Attribute.TYPE.key(), type);
			}

			Timber.v("setDeviceType(String) - end"); //$NON-NLS-1$
			return this;
		}

		public Tag setId(String id) {
			Timber.v("setId(String) - start"); //$NON-NLS-1$

			if (id != null) {
				mMap.put(Attribute.ID.key(), id);
			}

			Timber.v("setId(String) - end"); //$NON-NLS-1$
			return this;
		}

		public Tag setAdmin(Boolean admin) {
			Timber.v("setAdmin(Boolean) - start"); //$NON-NLS-1$

			if (admin != null) {
				mMap.put(Attribute.ADMIN.key(), admin);
			}

			Timber.v("setAdmin(Boolean) - end"); //$NON-NLS-1$
			return this;
		}

		/**
		 * Replaces the whole "ext" PDL list with the given array, stored without copying; null
		 * leaves the current list unchanged.
		 */
		public Tag setPdlExtension(Byte[] pdls) {
			Timber.v("setPdlExtension(Byte[]) - start"); //$NON-NLS-1$

			if (pdls != null) {
				mExtension.put(Attribute.PDL.key(), pdls);
			}

			Timber.v("setPdlExtension(Byte[]) - end"); //$NON-NLS-1$
			return this;
		}

		/**
		 * New tags have no "port" entry until this is called; the PORT default in Attribute is not
		 * inserted by either constructor.
		 */
		public Tag setPortExtension(Short[] ports) {
			Timber.v("setPortExtension(Short[]) - start"); //$NON-NLS-1$

			if (ports != null) {
				mExtension.put(Attribute.PORT.key(), ports);
			}

			Timber.v("setPortExtension(Short[]) - end"); //$NON-NLS-1$
			return this;
		}

		public Integer getVersion() {
			return (Integer) mMap.get(Attribute.VERSION.key());
		}

		public String getDeviceType() {
			return (String) mMap.get(Attribute.TYPE.key());
		}

		public String getId() {
			return (String) mMap.get(Attribute.ID.key());
		}

		public Boolean getAdmin() {
			return (Boolean) mMap.get(Attribute.ADMIN.key());
		}

		/**
		 * The returned Network shares its map with this tag, so changes to it are included in the
		 * next build.
		 */
		public Network getLocalNetwork() {
			return mLocal;
		}

		public Network getP2pNetwork() {
			return mP2p;
		}

		/**
		 * Returns the stored array itself, so writing into its elements changes this tag's
		 * extension.
		 */
		public Byte[] getPdlExtension() {
			return (Byte[]) mExtension.get(Attribute.PDL.key());
		}

		public Short[] getPortExtension() {
			return (Short[]) mExtension.get(Attribute.PORT.key());
		}

		/**
		 * 妥当性確認を行う。
		 * 
		 * @return 妥当な場合<code>true</code><br>
		 *         妥当でない場合<code>false</code>
		 */
		public boolean validate() {
			Timber.v("validate() - start"); //$NON-NLS-1$

			Boolean result = true;

			Timber.v("validate() - end"); //$NON-NLS-1$
			return result;
		}

		/**
		 * Fresh tag: {"ver":2, "type":"mfp", "admin":true, "nw":{"local":{"allowed":true},
		 * "p2p":{"allowed":false}}, "ext":{"pdl":[0,1]}}. No id is set.
		 */
		private Tag() {
			Timber.v("Tag() - start"); //$NON-NLS-1$

			mMap = new HashMap();
			mNetworks = new HashMap();
			mExtension = new HashMap();
			mLocal = new Network(true);
			mP2p = new Network(false);

			mMap.put(Attribute.VERSION.key(), Attribute.VERSION.value());
			mMap.put(Attribute.TYPE.key(), Attribute.TYPE.value());
			mMap.put(Attribute.ADMIN.key(), Attribute.ADMIN.value());
			// The nested maps are linked by reference, so later puts into mNetworks or mExtension
			// show up under mMap.
			mMap.put(Attribute.NETWORKS.key(), mNetworks);
			mMap.put(Attribute.EXTENSION.key(), mExtension);
			mNetworks.put(Attribute.LOCAL.key(), mLocal.getMap());
			mNetworks.put(Attribute.P2P.key(), mP2p.getMap());
			// A copy of Attribute.PDL's array, so writing into the elements returned by
			// getPdlExtension leaves the default for later tags as it is.
			mExtension.put(Attribute.PDL.key(), ((Byte[]) Attribute.PDL.value()).clone());

			Timber.v("Tag() - end"); //$NON-NLS-1$
		}

		/**
		 * Adopts a parsed map and fills in any missing "nw", "local", "p2p" or "ext" entries with
		 * the same defaults as a new tag. It puts them into the map so that a later build writes
		 * them out. Other keys such as "type" and "admin" are left as parsed.
		 */
		private Tag(Map<String, Object> map) {
			Timber.v("Tag(Map<String, Object>) - start : map"); //$NON-NLS-1$

			mMap = map;

			if (mMap.containsKey(Attribute.NETWORKS.key())) {
				// The cast assumes "nw" holds a map. parseMap stores a MessagePack map as a
				// HashMap, but a string under "nw" would make this cast throw ClassCastException.
				mNetworks = (Map<String, Object>) mMap.get(Attribute.NETWORKS.key());

				// A parsed local or p2p map is wrapped without its "allowed" default, so
				// getAllowed returns null if the data left it out.
				if (mNetworks.containsKey(Attribute.LOCAL.key())) {
					mLocal = new Network((Map<String, Object>) mNetworks.get(Attribute.LOCAL.key()));
				} else {
					mLocal = new Network(true);

					mNetworks.put(Attribute.LOCAL.key(), mLocal.getMap());
				}

				if (mNetworks.containsKey(Attribute.P2P.key())) {
					mP2p = new Network((Map<String, Object>) mNetworks.get(Attribute.P2P.key()));
				} else {
					mP2p = new Network(false);

					mNetworks.put(Attribute.P2P.key(), mP2p.getMap());
				}
			} else {
				mNetworks = new HashMap();
				mLocal = new Network(true);
				mP2p = new Network(false);

				mMap.put(Attribute.NETWORKS.key(), mNetworks);
				mNetworks.put(Attribute.LOCAL.key(), mLocal.getMap());
				mNetworks.put(Attribute.P2P.key(), mP2p.getMap());
			}

			if (mMap.containsKey(Attribute.EXTENSION.key())) {
				// A parsed "ext" map is used as it is, so if it has no "pdl" entry,
				// getPdlExtension returns null rather than the default [0,1].
				mExtension = (Map<String, Object>) mMap.get(Attribute.EXTENSION.key());
			} else {
				mExtension = new HashMap();

				mExtension.put(Attribute.PDL.key(), ((Byte[]) Attribute.PDL.value()).clone());
				mMap.put(Attribute.EXTENSION.key(), mExtension);
			}

			Timber.v("Tag(Map<String, Object>) - end"); //$NON-NLS-1$
		}
	}

	/**
	 * Converts a MessagePack map into a HashMap, recursing into nested maps. Keys are read as raw
	 * strings. A value whose kind does not match its key's Attribute type is skipped, and any
	 * input that is not a map yields an empty map.
	 */
	private static Map<String, Object> parseMap(Value value) {
		Timber.v("parseMap(Value) - start"); //$NON-NLS-1$

		Map<String, Object> map = new HashMap();

		if (value.isMapValue()) {
			for (Map.Entry<Value, Value> val : value.asMapValue().entrySet()) {
				String key = val.getKey().asRawValue().getString();
				Value v = val.getValue();
				switch (v.getType()) {
				case BOOLEAN:
					// Booleans are stored as they are, whatever type the key declares.
					map.put(key, v.asBooleanValue().getBoolean());
					break;
				case INTEGER:
					// Integers are narrowed by the key's declared type. Example: "sec": 2 becomes
					// Byte 2, "http": 80 becomes Short 80 and "ip" becomes an Integer. An integer
					// under a STRING, BOOLEAN, MAP or unlisted key is dropped.
					switch (Attribute.keyOf(key).type()) {
					case BYTE:
						map.put(key, v.asIntegerValue().getByte());
						break;
					case SHORT:
						map.put(key, v.asIntegerValue().getShort());
						break;
					case INT:
						map.put(key, v.asIntegerValue().getInt());
						break;
					case LONG:
						map.put(key, v.asIntegerValue().getLong());
						break;
					default:
						break;
					}
					break;
				case ARRAY:
					// Arrays become typed Java arrays from an empty template of the declared
					// element type, for example "pdl" becomes Byte[] and "port" becomes Short[].
					// An array under a MAP or unlisted key is dropped.
					switch (Attribute.keyOf(key).type()) {
					case BYTE:
						map.put(key, parseArraay(v, new Byte[0]));
						break;
					case SHORT:
						map.put(key, parseArraay(v, new Short[0]));
						break;
					case INT:
						map.put(key, parseArraay(v, new Integer[0]));
						break;
					case LONG:
						map.put(key, parseArraay(v, new Long[0]));
						break;
					case STRING:
						map.put(key, parseArraay(v, new String[0]));
						break;
					case BOOLEAN:
						map.put(key, parseArraay(v, new Boolean[0]));
						break;
					default:
						break;
					}
					break;
				case MAP:
					// Nested maps are parsed the same way, so "nw" → "local" → "http" is still
					// narrowed by the global HTTP attribute, because key lookup ignores nesting.
					map.put(key, parseMap(v));
					break;
				case RAW:
					// Raw values are decoded as strings, which covers "type", "id", "ssid", "pw"
					// and "host".
					map.put(key, v.asRawValue().getString());
					break;
				default:
					break;
				}
			}
		}

		Timber.v("parseMap(Value) - end"); //$NON-NLS-1$
		return map;
	}

	/**
	 * Collects the array's elements into a list and returns them in an array of the template's
	 * runtime type. The template only fixes the element type and can stay empty, because toArray
	 * allocates a larger array when needed.
	 */
	private static <T> T[] parseArraay(Value value, T[] template) {
		Timber.v("parseArraay(Value) - start"); //$NON-NLS-1$

		List<T> list = new ArrayList();

		if (value.isArrayValue()) {
			for (Value val : value.asArrayValue()) {
				// Non-integer elements are skipped, so [1, "x", 2] read as Byte[] gives {1, 2}; an
				// empty array or a non-array value gives a zero-length array.
				if (val.isIntegerValue()) {
					// element type is chosen from the template array's class name
					switch (ValueType.nameOf(template.getClass().getSimpleName())) {
					case BYTE:
						list.add((T) Byte.valueOf(val.asIntegerValue().getByte()));
						break;
					case SHORT:
						list.add((T) Short.valueOf(val.asIntegerValue().getShort()));
						break;
					case INT:
						list.add((T) Integer.valueOf(val.asIntegerValue().getInt()));
						break;
					case LONG:
						list.add((T) Long.valueOf(val.asIntegerValue().getLong()));
						break;
					case STRING:
						list.add((T) val.asRawValue().getString());
						break;
					case BOOLEAN:
						list.add((T) Boolean.valueOf(val.asBooleanValue().getBoolean()));
						break;
					default:
						break;
					}
				}
			}
		}
		Timber.v("parseArraay(Value) - end"); //$NON-NLS-1$
		// With a zero-length template, toArray returns a new array sized to the list, for example
		// three Short elements give a Short[3].
		return list.toArray(template);
	}

}
