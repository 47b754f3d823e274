/*
 * Parses binary audit data: a 64-byte Header carrying magic, format version and an optional
 * digest, followed by records whose byte layout depends on that version. The AuditRecord(long,
 * InputStream) constructor reads the address and protocol fields first, then hands the rest to
 * readVersion3, readVersion4 or readVersion5V6, or parses versions 1 and 2 inline, storing
 * everything in private fields exposed through getters. Byte order varies per field and version,
 * so each read names its own order. isValidStream ties these together: it marks the stream, reads
 * the header, consumes every whole record through a digesting stream, compares the result with the
 * header digest and then rewinds.
 */
package com.bellator.identity.common.data;

import com.bellator.common.security.MessageDigestInputStream;
import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.UnsignedNumberUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

public class AuditRecord {

    /**
     * Result codes kept as plain numbers; parsing copies the raw result field into result without
     * checking it against these values.
     */
    public static final int ACCEPT_IDENT_STATUS = 32;
    public static final int ACCEPT_NONIDENT_STATUS = 64;
    public static final int REJECT_IDENT_STATUS = 110;
    public static final int REJECT_NONIDENT_STATUS = 130;
    public static final int UNKNOWN_REALM_STATUS = 160;
    public static final int NO_KEYS_STATUS = 161;
    /**
     * Byte sizes used by Header and getAuditRecordSize; 36 is what the version 1 and 2 layout adds
     * up to (4+4 address, 1 protocol, 1 health, 2 skipped, 2+2 ports, 2 realm, 2 result, 4×4 for
     * uid, sid and both times).
     */
    public static int AUDIT_HEADER_SIZE = 64;
    public static int AUDIT_RECORD_SIZE = 36;
    public static int AUDIT_RECORD_VERSION3_SIZE = 40;
    public static int AUDIT_RECORD_VERSION4_SIZE = 88;
    public static int AUDIT_RECORD_VERSION6_SIZE = 112;
    /**
     * Values of recType, taken from the top bits of the flag byte; APP_RECORD_TYPE makes
     * readVersion5V6 read an extra app payload.
     */
    public static final int CONNECTION_RECORD_TYPE = 0;
    public static final int METRIC_RECORD_TYPE = 1;
    public static final int INTER_RECORD_TYPE = 2;
    public static final int APP_RECORD_TYPE = 3;

    /**
     * Compared with appType to decide whether the app payload holds a URL string.
     */
    public static final int URL_RECORD = 1;
    public static final int TIME_TEST_NOCHECK = 0;
    public static final int TIME_TEST_PASSED = 1;
    public static final int TIME_TEST_FAILED = 2;

    public int getAppType() {

        return appType;
    }

    public void setAppType(int appType) {

        this.appType = appType;
    }

    /**
     * Bit layout of the flag byte: bits 0-2 health, bit 3 direction, bit 4 inter, bits 6-7 type in
     * version 4, bits 5-7 type in versions 5 and 6. For 0x6B this gives health 3, direction 1,
     * inter 0 and a version 5 type of (0x60 >> 5) = 3, an app record.
     */
    private static final int HealthMask = 0x7;
    private static final int DirectionMask = 0x8;
    private static final int InterMask = 0x10;
    private static final int TypeMask = 0xC0;
    private static final int TypeMaskV5 = 0xE0;
    /**
     * Version 6 packs the protocol into bits 1-7 and an IPv6 flag into bit 0, so 0x0D yields
     * protocol 6 with isIpv6 = 1.
     */
    private static final int ProtocolMask = 0xFE;
    private static final int Ipv6Mask = 0x01;
    private static final int PassAckMask = 0x3;
    private static final int PassFinMask = 0xC;

    /**
     * Masks for the 16-bit big-endian word after the flag byte in versions 5 and 6: bit 4 is app,
     * bits 5-15 are appSize, so 0x0150 yields app 1 and appSize 10.
     */
    private static final int AppMask = 0x0010;
    private static final int SizeMask = 0xffe0;

    private InetAddress source;
    private InetAddress destination;
    private int recType;
    private int isIpv6;
    private int protocol;
    /**
     * sport and icmpType come from the same 16-bit field, as do dport and icmpCode; the ICMP value
     * is the high byte of the little-endian read.
     */
    private int sport, icmpType;
    private int dport, icmpCode;
    private int realm;
    private int health;
    private int direction;
    private int inter;
    private int app;
    private int appSize;

    private int errorCode;

    private int result;
    /**
     * Stay null until a setter is called; no parsing path assigns them.
     */
    private Boolean passAck = null;
    private Boolean passFin = null;
    private long ruleid;
    private long uid;
    private long sid;
    private long destSid;
    private long epochTime;
    private long epochTimeMicro;
    /**
     * BigInteger holds unsigned 64-bit values whose top bit would make a long negative; all are
     * null for versions 1 to 3.
     */
    private BigInteger ackTimeMicro;
    private BigInteger finTimeMicro;
    /**
     * Bytes sent.
     */
    private BigInteger sbytes;
    /**
     * Bytes received.
     */
    private BigInteger rbytes;
    /**
     * Packets sent.
     */
    private BigInteger spackets;
    /**
     * Packets received.
     */
    private BigInteger rpackets;

    private Date date;
    private String chargeCurrencyCode;
    private float baseCharge;
    private int tmp;

    private String url;

    private int appType;


    /**
     * Leaves every field at its default value.
     */
    protected AuditRecord() {
    }

    /**
     * Assumes the version 1 layout, where the health byte is read and discarded.
     */
    public AuditRecord(InputStream is) throws UnknownHostException, IOException {
        this(1, is);
    }

    /**
     * Needs a mark-capable stream; the mark limit is available(), so the header and all buffered
     * records can be rewound. The header is read before wrapping, so the digest covers only record
     * bytes, and a trailing fragment shorter than one record size is neither parsed nor fed to the
     * digest by the loop. Throws IllegalArgumentException when the header digest field is all
     * spaces.
     */
    public static boolean isValidStream(InputStream is, String digestAlgorithm) throws IOException,
            NoSuchAlgorithmException {
        if (!is.markSupported()) {
            throw new IllegalArgumentException("Stream must support mark()");
        }

        boolean valid = false;

        try {
            is.mark(is.available());

            Header header = new Header(is);

            if (!header.hasDigest) {
                throw new IllegalArgumentException("Cannot validate streams without digests");
            }

            int recordSize = AuditRecord.getAuditRecordSize(header.getVersion());

            MessageDigestInputStream mdis = new MessageDigestInputStream(digestAlgorithm, is);

            // Each constructed record is discarded; constructing it only serves to pull the
            // record's bytes through the digest.
            while (mdis.available() >= recordSize) {
                new AuditRecord(header.getVersion(), mdis);
            }

            byte[] recordDigest = mdis.getDigest();

            valid = Arrays.equals(header.getDigest(), recordDigest);
        } finally {
            // Runs even when parsing or header reading throws, so the caller always gets the
            // stream back at the mark, before the header.
            is.reset();
        }

        return valid;
    }

    /**
     * Each helper returns a fresh zero-filled buffer of 16, 8, 4, 2 or 1 bytes for the matching
     * field width.
     */
    private byte[] createUnsignedInetAddrArray()
    {
	      return new byte[16];
    }
    private byte[] createUnsignedInteger64Array()
    {
	      return new byte[8];
    }
    private byte[] createUnsignedInteger32Array()
    {
	      return new byte[4];
    }
    private byte[] createUnsignedInteger16Array()
    {
	      return new byte[2];
    }
	private byte[] createUnsignedInteger8Array() {
		return new byte[1];
	}

    /**
     * Versions outside 1 to 6 read only addresses and protocol, leaving the remaining fields at
     * defaults and date null.
     */
    public AuditRecord(long version, InputStream is) throws UnknownHostException, IOException {
        if (version == 6) {
            // Version 6 reserves 16 bytes per address, and the IPv6 flag sits in the protocol byte
            // that follows, so both address slots are decoded only after that byte is read.
            byte[] source_tmp = getAddressSpace(is);
            byte[] dest_tmp = getAddressSpace(is);
            int tmp = UnsignedNumberUtil.readUnsignedByte(is);

            protocol = (tmp & ProtocolMask) >> 1;
            isIpv6 = (tmp & Ipv6Mask);

            source = convertAddress(source_tmp, isIpv6);
            destination = convertAddress(dest_tmp, isIpv6);
        } else {
            isIpv6 = 0;

            source = getAddress(is);
            destination = getAddress(is);
            protocol = UnsignedNumberUtil.readUnsignedByte(is);
        }

        if (version == 5 || version == 6) {
            readVersion5V6(is, version);
        } else if (version == 4) {
            readVersion4(is);
        } else if (version == 3) {
            readVersion3(is);
        } else
			{
                // Unlike version 3, realm, result, uid, sid and both times here are big-endian,
                // and result is a full 16-bit value; version 2 keeps the health byte that version
                // 1 skips.
                if (version == 2 || version == 1) {
                    if (version == 2) {
                        health = UnsignedNumberUtil.readUnsignedByte(is);
                    } else if (version == 1) {
                        UnsignedNumberUtil.readUnsignedByte(is);
                    }

					UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);
                    int sport_res = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

                    sport = sport_res;
                    // A raw value of 0x0803 gives sport 2051 and icmpType 8.
                    icmpType = sport_res >> 8;

                    sport_res = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

                    dport = sport_res;
                    icmpCode = sport_res >> 8;

                    realm = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.BIG_ENDIAN);
                    result = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.BIG_ENDIAN);

                    uid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.BIG_ENDIAN);
                    sid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.BIG_ENDIAN);
                    epochTime = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.BIG_ENDIAN);
                    epochTimeMicro = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.BIG_ENDIAN);

                    date = createDate(epochTime, epochTimeMicro);
                }
            }
    }

    /**
     * Set only by versions 4 to 6; versions 1 to 3 leave 0, which equals CONNECTION_RECORD_TYPE.
     */
    public int getRecType() {

        return recType;
    }

    public InetAddress getSourceAddress() {

        return source;
    }

    public InetAddress getDestinationAddress() {

        return destination;
    }

    public int getProtocol() {

        return protocol;
    }

    public int getSourcePort() {

        return sport;
    }

    public int getDestinationPort() {

        return dport;
    }

    public int getIcmpType() {

        return icmpType;
    }

    public int getIcmpCode() {

        return icmpCode;
    }

    public int getHealth() {

        return health;
    }

    public int getDirection() {

        return direction;
    }

    /**
     * Set only by versions 5 and 6.
     */
    public int getInter() {

        return inter;
    }

    /**
     * 1 only for version 6 records whose protocol byte has bit 0 set.
     */
    public int getIpv6() {

        return isIpv6;
    }

    public int getAppSize() {

        return appSize;
    }


	public int getApp() {

        return app;
    }


	public int getRealm() {

        return realm;
    }

    public int getResult() {

        return result;
    }


	/**
	 * Read only in versions 4 to 6; a single byte there.
	 */
	public int getErrorCode() {

        return errorCode;
    }

    public long getUid() {

        return uid;
    }

    public long getSid() {

        return sid;
    }

    public long getDestinationSid() {

        return destSid;
    }

    /**
     * Null for versions outside 1 to 6, since no date is built.
     */
    public Date getTime() {

        return date;
    }

    public long getTimeEpoch() {

        return epochTime;
    }

    public long getTimeEpochMicro() {

        return epochTimeMicro;
    }

    public BigInteger getTimeAckMicro() {

        return ackTimeMicro;
    }

    /**
     * Read in versions 3 to 6; 0 for versions 1 and 2.
     */
    public long getRuleid() {

        return ruleid;
    }

    public BigInteger getTimeFinMicro() {

        return finTimeMicro;
    }

    public BigInteger getBytesSent() {

        return sbytes;
    }

    public BigInteger getBytesReceived() {

        return rbytes;
    }

    public BigInteger getPacketsSent() {

        return spackets;
    }

    public BigInteger getPacketsReceived() {

        return rpackets;
    }

    public Boolean getPassedAckTimeCheck() {

        return passAck;
    }

    public void setPassedAckTimeCheck(Boolean passed) {

        passAck = passed;
    }

    public Boolean getPassedFinTimeCheck() {

        return passFin;
    }

    public void setPassedFinTimeCheck(Boolean passed) {

        passFin = passed;
    }

	public String getChargeCurrencyCode() {

		return chargeCurrencyCode;
	}

    public void setChargeCurrencyCode(String chargeCurrencyCode) {


		this.chargeCurrencyCode = chargeCurrencyCode;
	}

	public float getBaseCharge() {

		return baseCharge;
	}

	public String getURL() {

		return url;
	}

	public void setBaseCharge(float baseCharge) {


		this.baseCharge = baseCharge;
	}

	/**
	 * Builds url from the buffer with the platform default charset.
	 */
	private void readURL(InputStream is, int size) throws IOException {

		byte[] strBuf = new byte[size];

		is.read(strBuf);

		url = new String(strBuf);
	}


    /**
     * appSize counts the 2-byte appType as well as the payload: with appSize 10 the reader takes a
     * 2-byte appType and, for URL_RECORD, an 8-byte URL. Non-URL app types read only the appType.
     */
    private void readVersion5V6(InputStream is, long version) throws IOException {

        int tmp = UnsignedNumberUtil.readUnsignedByte(is);

		health = tmp & HealthMask;
		direction = (tmp & DirectionMask) >> 3;
		inter = (tmp & InterMask) >> 4;
		recType = (tmp & TypeMaskV5) >> 5;

        // Big-endian here, while most other 16-bit fields in this layout are little-endian.
        tmp = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.BIG_ENDIAN);
        app = (tmp & AppMask) >> 4;
		appSize = (tmp & SizeMask) >> 5;

		//Re-use code from Version-4 as they have
		// same format in reading data
		readCommonV4V5V6(is, version);
		//For any special handling
		if (recType == APP_RECORD_TYPE) {
            if (appSize > 0) {
                appType = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

                if (appType == URL_RECORD) {
                    readURL(is, appSize - 2);
                }
            }
        }
    }

    /**
     * Same flag byte as version 5 except the type uses two bits and there is no inter bit.
     */
    private void readVersion4(InputStream is) throws IOException {

		int tmp = UnsignedNumberUtil.readUnsignedByte(is);

		health = tmp & HealthMask;
		direction = (tmp & DirectionMask) >> 3;
		recType = (tmp & TypeMask) >> 6;

        // This word is read only to advance the stream; its value is overwritten unused.
        tmp = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

		readCommonV4V5V6(is, 4);
	}

	/**
	 * Field order is ports, realm, errorCode, result, uid, sid, times, ruleid, then six 8-byte
	 * big-endian values (ack time, fin time, bytes sent, bytes received, packets sent, packets
	 * received). For versions 4 and 5 this body is 76 bytes, which with the 12 leading bytes makes
	 * the 88 of AUDIT_RECORD_VERSION4_SIZE.
	 */
	private void readCommonV4V5V6(InputStream is, long version) throws IOException {

        int sport_res = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

        sport = sport_res;
        icmpType = sport_res >> 8;

        sport_res = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

        dport = sport_res;
        icmpCode = sport_res >> 8;

        realm = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

		errorCode = UnsignedNumberUtil.readUnsignedByte(is);

		result = UnsignedNumberUtil.readUnsignedByte(is);

        uid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);

        sid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);
        // Before version 6 both times are 4-byte little-endian; version 6 widens them to 8-byte
        // big-endian.
        epochTime = (version < 6) ? UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN)
                : UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN).longValue();
        epochTimeMicro = (version < 6) ? UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN)
                : UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN).longValue();
        date = createDate(epochTime, epochTimeMicro);


		// Version 6 inserts a 4-byte field on each side of ruleid; both are consumed to keep later
		// fields aligned.
		if (version == 6) {
            //skip an unused field for V6
            UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.BIG_ENDIAN);
        }

        ruleid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);

		if (version == 6) {
            //skip an unused field for V6
			UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.BIG_ENDIAN);
        }

		ackTimeMicro = UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN);
		finTimeMicro = UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN);
		sbytes = UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN);
		rbytes = UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN);
		spackets = UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN);
		rpackets = UnsignedNumberUtil.readUnsignedLong(is, ByteOrder.BIG_ENDIAN);
    }
    /**
     * Reads 40 bytes together with the addresses and protocol: flag byte, 2 skipped bytes, ports,
     * realm, 16-bit result, then uid, sid, both times and ruleid as 4-byte little-endian values.
     */
    private void readVersion3(InputStream is) throws IOException {

	    int tmp = UnsignedNumberUtil.readUnsignedByte(is);

	    health = tmp & HealthMask;
	    direction = (tmp & DirectionMask) >>3 ;

		//skip unused bytes
		UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

		int sport_res = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

		sport = sport_res;
		icmpType = sport_res >> 8;

		sport_res = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

		dport = sport_res;
		icmpCode = sport_res >> 8;

		realm = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

		result = UnsignedNumberUtil.readUnsignedShort(is, ByteOrder.LITTLE_ENDIAN);

	    uid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);

	    sid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);

	    epochTime = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);

		epochTimeMicro = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);

		date = createDate(epochTime, epochTimeMicro);


		ruleid = UnsignedNumberUtil.readUnsignedInt(is, ByteOrder.LITTLE_ENDIAN);
    }

	/**
	 * Always consumes 16 bytes whatever the address family; convertAddress decides later how many
	 * are meaningful.
	 */
	private byte[] getAddressSpace(InputStream is) throws IOException, UnknownHostException {

		byte[] inet = createUnsignedInetAddrArray();

		is.read(inet);

		return inet;
		}

	/**
	 * With the flag set all 16 bytes form an IPv6 address; otherwise only the first 4 are used as
	 * IPv4 and the other 12 are ignored.
	 */
	private InetAddress convertAddress(byte[] space, long isIpv6) throws IOException, UnknownHostException {

		byte[] uint32 = createUnsignedInteger32Array();

		if (isIpv6 == 1) {
			return InetAddress.getByAddress(space);
		} else {
            for (int i = 0; i < 4; i++) {
                uint32[i] = space[i];
            }

            return InetAddress.getByAddress(uint32);
        }
	}

    /**
     * Used by versions 1 to 5, which store a 4-byte IPv4 address in the order given.
     */
    private InetAddress getAddress(InputStream is) throws IOException, UnknownHostException {
        byte[] uint32 = createUnsignedInteger32Array();
        is.read(uint32);

        return InetAddress.getByAddress(uint32);
    }


	/**
	 * Whole seconds become milliseconds and microseconds are truncated to milliseconds: epoch 10
	 * with Micro 2,500 gives 10,002 ms.
	 */
	private Date createDate(long epoch, long Micro) {

		return new Date(epoch * 1000 + (Micro / 1000));
		}

	/**
	 * Versions 4 and 5 share one size; 1, 2 and every unknown version fall back to
	 * AUDIT_RECORD_SIZE.
	 */
	public static int getAuditRecordSize(int version) {

        switch (version) {
            case 3:
                return AUDIT_RECORD_VERSION3_SIZE;
            case 4:
            case 5:
                return AUDIT_RECORD_VERSION4_SIZE;
            case 6:
                return AUDIT_RECORD_VERSION6_SIZE;
            default:
                return AUDIT_RECORD_SIZE;
        }
    }
	@Override
    public String toString() {

        return "AuditRecord: Type = " + recType + ", Source = " + source + ", destination = " + destination + ", " +
			"protocol = " + protocol + ", sport = " + sport + ", dport = " + dport +
			", realm = " + realm + ", result = " + result + ", uid = " + uid +
			", sid = " + sid + ", dest sid = " + destSid + ", health = " + health +
			", direction = " + direction + ", ruleid = " + ruleid + ", epoch time = " + epochTime +
			", epochTimeMicro = " + epochTimeMicro + ", ackTimeMico = " + ackTimeMicro + ", finTimeMico = " +
			finTimeMicro + ", date = " + date + ", sent bytes = " + sbytes + ", sent packets = " + spackets +
			", receive bytes = " + rbytes + ", receive packets = " + rpackets + ", inter = " + inter +
			", app = " + app + ", appSize = " + appSize + ", url = " + url;
	}

	/**
	 * Swaps the source and destination addresses and ports.
	 */
    public void reverseSourceDestination() {

        // Only addresses and ports move; icmpType, icmpCode, sid, destSid, direction and the sent
        // and received counters keep their values.
        InetAddress sourceAddress = getSourceAddress();
        InetAddress destAddress = getDestinationAddress();

		int sourcePort = getSourcePort();
		int destPort = getDestinationPort();

		source = destAddress;
		sport = destPort;
		destination = sourceAddress;
		dport = sourcePort;
	}

    /**
     * Audit file header
     */
    public static class Header {

        /**
         * Filled from the first 64 bytes of the data: magic from bytes 0-11 trimmed of whitespace,
         * version as a big-endian unsigned int from offset 12, digest starting at offset 16.
         */
        private String magic;
        private int version;
        private byte[] digest;

        private boolean hasDigest;

        public Header(InputStream is) throws IOException {

            byte[] header = new byte[AuditRecord.AUDIT_HEADER_SIZE];

            // Only an end-of-stream result is treated as failure.
            if (is.read(header) == -1) {
                throw new IOException("No header read from audit data file");
            }

            setMagic(new String(
                    new byte[]{header[0], header[1], header[2], header[3], header[4], header[5], header[6],
                            header[7], header[8], header[9], header[10], header[11]})
                    .trim());

            setVersion(((Long) UnsignedNumberUtil.readUnsignedInt(
                    (byte[]) ArrayUtil.subArray(header, 12, 15), ByteOrder.BIG_ENDIAN)).
                    intValue());

            digest = (byte[]) ArrayUtil.subArray(header, 16, 35);
            hasDigest = false;

            // a digest is present unless the field is all spaces
            for (int i = 0; i < digest.length && !hasDigest; i++) {
                hasDigest = digest[i] != 0x20;
					}
				}

        public String getMagic() {

            return magic;
        }

        private void setMagic(String magic) {


            this.magic = magic;
        }

        public int getVersion() {

            return version;
        }

        private void setVersion(int version) {


            this.version = version;
        }

        /**
         * Returns the internal array itself, the one isValidStream compares against.
         */
        public byte[] getDigest() {

            return digest;
        }

        public boolean isHasDigest() {

            return hasDigest;
        }

        @Override
        public String toString() {


            return this.getClass().getSimpleName() + ": Magic = " + getMagic() + ", version = " + getVersion();
        }
    }
}
