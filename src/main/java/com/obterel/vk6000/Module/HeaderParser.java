/*
 * Decodes a binary header into a HeaderInfo: parseScrambleHeader checks a four-byte pattern, and
 * parseAcpVersion classifies the header as R2, R3 or unknown from a version block at fixed offset
 * 48. Only R3 headers go on to a walk over chained sections after the pattern, each a type byte, a
 * length byte and a payload ending in a more-data flag. Each type goes to its own parser, which
 * fills the shared HeaderInfo. checkCRC then compares a CRC32 over the byte count the walk summed
 * with the decoded stored checksum. The instance also keeps the last version, AP version and GUI
 * checksum in its own fields.
 */
package com.obterel.vk6000.Module;

import android.graphics.Point;

import com.obterel.vk6000.Utils.StringTransformer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class HeaderParser {

    private String    version;

    public final int PATTERN_LEN             = 4;
    public final int SECTOR_ADDR_TOTAL_LEN   = 11; // Format: Sector_ID(1byte)+length(1byte)+address(4byte)+data length(4byte)+end flag(1byte)
    public final int SECTOR_ADDR_LEN         = 4;
    public final int SECTOR_LEN              = 4;
    public final short ATEN_PATTERN[]        = {71,86,76,85};
    /**
     * parseAcpVersion compares this only with the first four of the seven bytes it reads from
     * offset 50.
     */
    public final byte R2_VERSION[]           = {1,0,72,4};     //for R2 version backward compatible

    public final int HEADER_AP_VERSION       = 161;
    public final int HEADER_GUI_CHECK_SUM    = 162;
    public final int HEADER_STRUCTURE_VERSION= 163;
    public final int HEADER_HEADER_CHECK_SUM = 164;
    public static final int HEADER_MAPPING_TABLE    = 1;
    public static final int HEADER_COMPATIBILITY_INFO = 2;
    public static final int HEADER_SCRAMBLE_KEY     = 3;
    public static final int HEADER_SCRAMBLE_DATA    = 4;

    public final int COMPATIBILITY_UNKNOWN         = 1;
    public final int COMPATIBILITY_VERSION_R2      = 2;
    public final int COMPATIBILITY_VERSION_R3      = 3;
    public final int COMPATIBILITY_VERSION_NEWEST  = COMPATIBILITY_VERSION_R3;
    public final int COMPATIBILITY_R2_KEY_ADD      = 95;
    public final int COMPATIBILITY_R2_KEY_LEN      = 271;
    public final int COMPATIBILITY_R2_DATA_ADD     = 366;

    public final int R2_VERSION_INFO_LEN        = 7;

    /**
     * Indices into the structure-version payload, counted after its type and length bytes;
     * parseStructureVersion copies each into the same slot of HeaderInfo.structureVer.
     */
    public static final int SCRAMBLE_VERSION_IDX       = 0;
    public static final int CLIENT_INFO_VERSION_IDX    = 1;
    public static final int DEVICE_BOOK_VERSION_IDX    = 2;
    public static final int BOX_BOOK_VERSION_IDX       = 3;
    public static final int CONFIG_TABLE_VERSION_IDX   = 4;
    public static final int XML_VERSION_IDX            = 5;
    public static final int SCRIPT_VERSION_IDX         = 6;
    public static final int ACCESS_KEY_VERSION_IDX     = 7;
    public static final int ROOM_INFO_VERSION_IDX      = 8;
    public static final int CGI_VERSION_IDX            = 9;
    public static final int DB_VERSION_IDX             = 10;

    public final String KEY_HEADER_MAPPINGTABLE        = "header_sector_mapping_table";
    public final String KEY_HEADER_COMPATIBILITY       = "header_sector_compatibility_table";
    public final String KEY_HEADER_SCRAMBLE_KEY        = "header_sector_download_key_table";
    public final String KEY_HEADER_SCRAMBLE_DATA       = "header_sector_download_data_table";
    public final String KEY_HEADER_AP_VERSION          = "header AP Version";
    public final String KEY_HEADER_GUI_CHECK_SUM       = "header GUI check sum";
    public final String KEY_HEADER_STRUCTURE_VERISON   = "header structure version";
    public final String KEY_HEADER_CHECK_CRC           = "header check CRC";

    public Map<byte[], byte[]>     sectorMappingTable          = new HashMap<>();
    public Map<byte[], byte[]>     compatibilityMappingTable   = new HashMap<>();
    public Map<byte[], byte[]>     scrambleKeyMappingTable     = new HashMap<>();
    public Map<byte[], byte[]>     scrambleDataMappingTable    = new HashMap<>();

    /**
     * Set from the AP-version and GUI-checksum sections; a header without those sections leaves
     * the values from an earlier parse in place.
     */
    public String                  apVersion = "";
    public String                  guiChecksum = "";

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns null for a bad pattern or a malformed R3 section. An R2 or unknown header returns an
     * empty HeaderInfo without any section walk or checkCRC call.
     */
    public HeaderInfo parseScrambleHeader(byte[] header){

        int offset = 0;
        // Counts the bytes the CRC covers; unlike offset it grows by per-type amounts, not always
        // by the section's real length.
        int total_offset = 0;
        boolean more_data = false;
        HeaderInfo headerInfo = new HeaderInfo();

        if (!isAtenPattern(header)) {
            headerInfo = null;
            return headerInfo;
        }

        offset += PATTERN_LEN;
        total_offset += offset;
        int version = parseAcpVersion(header);

        // only R3 headers carry the sector list
        if (version != COMPATIBILITY_VERSION_R3) {
            return headerInfo;
        }

        int headerLength = header.length;
        do {
            // Each section needs at least 12 bytes from its start to the array's end, even a short
            // one: with 100 bytes, a section at offset 89 fails since 89 + 11 > 99.
            if (offset + SECTOR_ADDR_TOTAL_LEN > headerLength-1){
                headerInfo= null;
                return headerInfo;
            }
            byte headerSymbol = header[offset];
            int headerSymbolInt = headerSymbol & 0xff;

            byte headerLen = header[offset + 1];
            int headerLenInt = headerLen & 0xff;
            // A length byte of 0 is refused because the payload must hold at least the flag byte,
            // and the whole section must fit inside the array.
            if (headerLenInt < 1 || offset + 2 + headerLenInt > headerLength) {
                headerInfo = null;
                return headerInfo;
            }

            // The last payload byte is the more-data flag and only 1 continues the walk; for a
            // length byte of 9 the section is 11 bytes and the flag sits at offset + 10.
            byte moreData = header[offset + 2 + headerLenInt - 1];
            int moreDataInt = moreData & 0xff;
            more_data = moreDataInt == 1;
            int header_section_len = 2 + headerLenInt;

            if (!hasSectionLength(headerSymbolInt, header_section_len)) {
                headerInfo = null;
                return headerInfo;
            }

            byte[] headerData = new byte[header_section_len];
            System.arraycopy(header, offset, headerData, 0, header_section_len);

            switch(headerSymbolInt) {
                case HEADER_MAPPING_TABLE:
                    parseSectorMappingTable(headerData, headerInfo);
                    // Table sections add a fixed 11 to the CRC span whatever their length byte
                    // says; the three sections below add their real length.
                    total_offset += SECTOR_ADDR_TOTAL_LEN;
                    break;
                case HEADER_COMPATIBILITY_INFO:
                    parseCompatibility(headerData, headerInfo);
                    total_offset += SECTOR_ADDR_TOTAL_LEN;
                    break;
                case HEADER_SCRAMBLE_KEY:
                    parseScrambleKey(headerData, headerInfo);
                    total_offset += SECTOR_ADDR_TOTAL_LEN;
                    break;
                case HEADER_SCRAMBLE_DATA:
                    parseScrambleData(headerData, headerInfo);
                    total_offset += SECTOR_ADDR_TOTAL_LEN;
                    break;
                case HEADER_AP_VERSION:
                    apVersion = parseApVersion(headerData, headerInfo);
                    total_offset += header_section_len;
                    break;
                case HEADER_GUI_CHECK_SUM:
                    guiChecksum = parseGuiChecksum(headerData, headerInfo);
                    total_offset += header_section_len;
                    break;
                case HEADER_STRUCTURE_VERSION:
                    parseStructureVersion(headerData, headerInfo);
                    total_offset += header_section_len;
                    break;
                // The stored checksum adds nothing to total_offset, so it lies outside the CRC
                // span. Symbols not listed here are skipped and not counted either, though the
                // walk still steps over them by their real length.
                case HEADER_HEADER_CHECK_SUM:
                    parseCNC(headerData, headerInfo);
                    break;
            }
            offset += header_section_len;
            if (!more_data){
                break;
            }
        } while(offset < headerLength);

        checkCRC(header,total_offset,headerInfo);
        return headerInfo;
    }

    /**
     * Minimum section sizes: 11 for the four tables, enough for parseAddrLenData's reads, and 13
     * for the structure version, whose parser reads indices 2 to 12; other symbols rely only on
     * the walk's own checks.
     */
    private boolean hasSectionLength(int symbol, int sectionLen) {
        switch (symbol) {
            case HEADER_MAPPING_TABLE:
            case HEADER_COMPATIBILITY_INFO:
            case HEADER_SCRAMBLE_KEY:
            case HEADER_SCRAMBLE_DATA:
                return sectionLen >= SECTOR_ADDR_TOTAL_LEN;
            case HEADER_STRUCTURE_VERSION:
                return sectionLen >= 2 + DB_VERSION_IDX + 1;
            default:
                return true;
        }
    }

    /**
     * Null or arrays shorter than four bytes fail; otherwise the first four bytes must equal
     * ATEN_PATTERN, compared as integer values.
     */
    public boolean isAtenPattern(byte[] header){
        if (header == null || header.length < PATTERN_LEN) {
            return false;
        }
        boolean isValid = true;
        for (int i=0;i<PATTERN_LEN;i++){
            if (ATEN_PATTERN[i] != header[i]){
                isValid = false;
                break;
            }
        }
        return isValid;
    }

    /**
     * Returns R2, R3 or UNKNOWN and stores the version bytes as hex through setVersion. Headers
     * under 57 bytes, the room for offset 48, two prefix bytes and seven version bytes, are
     * UNKNOWN.
     */
    public int parseAcpVersion(byte[] header) {
        if (header.length < 48 + 2 + R2_VERSION_INFO_LEN) {
            return COMPATIBILITY_UNKNOWN;
        }
        byte[] r2_version = new byte[R2_VERSION_INFO_LEN];

        // version info at offset 48: code(1byte)+length(1byte)+data
        for (int i = 0; i < R2_VERSION_INFO_LEN; i++) {
            r2_version[i] = header[48 + i + 2];
        }

        // Only the first four of the seven bytes are compared; on a match the stored version holds
        // all seven.
        if (Arrays.equals(R2_VERSION, Arrays.copyOf(r2_version, R2_VERSION.length))) {
            setVersion(StringTransformer.bytesToHex(r2_version));
            return COMPATIBILITY_VERSION_R2;
        } else {
            byte version_code = header[48];
            int version_len = header[48 + 1] & 0xff;
            if (48 + 2 + version_len > header.length) {
                return COMPATIBILITY_UNKNOWN;
            }
            r2_version = new byte[version_len];
            for (int i = 0; i < version_len; i++) {
                r2_version[i] = header[48 + i + 2];
            }

            setVersion(StringTransformer.bytesToHex(r2_version));

            return COMPATIBILITY_VERSION_R3;
        }
    }

    public void parseSectorMappingTable(byte[] header, HeaderInfo headerInfo){
        headerInfo.setSectorMap(parseAddrLenData(header));
    }

    public void parseCompatibility(byte[] header, HeaderInfo headerInfo){
        headerInfo.setCompatibilityMap(parseAddrLenData(header));
    }

    public void parseScrambleKey(byte[] header, HeaderInfo headerInfo){
        headerInfo.setScrambleKeyMap(parseAddrLenData(header));
    }

    public void parseScrambleData(byte[] header, HeaderInfo headerInfo){
        headerInfo.setScrambleDataMap(parseAddrLenData(header));
    }

    /**
     * Builds the address from bytes 2..4 with byte 2 as the lowest and the top byte left zero, so
     * 0x10, 0x20, 0x00 give 0x002010 = 8208. The length comes the same way from bytes 6..8; the
     * Point holds the address in x and the length in y.
     */
    public Point parseAddrLenData(byte[] data) {

        byte addrTempData[] = new byte[4];
        byte lenTempData[] = new byte[4];

        for (int i = 3; i > 0; i--) {
            addrTempData[i] = data[6 - i - 1];
        }

        ByteBuffer bb = ByteBuffer.wrap(addrTempData);
        int addr = bb.getInt();

        for (int i = 3; i > 0; i--) {
            lenTempData[i] = data[4 - i - 1 + 6];
        }

        ByteBuffer bb2 = ByteBuffer.wrap(lenTempData);
        int len = bb2.getInt();

        return new Point(addr, len);
    }

    /**
     * The payload minus its flag byte is written as decimal numbers joined by dots: length byte 4
     * with payload 1, 2, 3 gives 1.2.3, and the test i < headerLen - 2 leaves no dot after the
     * last number.
     */
    public String parseApVersion(byte[] headerData, HeaderInfo headerInfo){
        int headerLen = headerData[1] & 0xff;
        int dataLen = headerLen - 1;
        byte[] apVersion = new byte[dataLen];
        System.arraycopy(headerData,2,apVersion,0, dataLen);

        String version = "";
        for(int i =0; i < apVersion.length; i++) {
            version += Integer.toString(apVersion[i] & 0xff);
            if(i < headerLen - 2 ){
                version += ".";
            }
        }

        headerInfo.apVersion = version;

        return version;
    }

    /**
     * Takes the payload minus its flag byte, turns it into hex with bytesToHex, passes that
     * through hexToString, and stores the result in HeaderInfo as well as returning it.
     */
    public String parseGuiChecksum(byte[] headerData, HeaderInfo headerInfo){
        int headerLen = headerData[1] & 0xff;
        int dataLen = headerLen - 1;
        byte[] checksum = new byte[dataLen];
        System.arraycopy(headerData,2,checksum,0, dataLen);

        StringTransformer stringTransformer = new StringTransformer();

        headerInfo.guiChecksum = stringTransformer.hexToString(StringTransformer.bytesToHex(checksum));
        return headerInfo.guiChecksum;
    }

    /**
     * Copies payload bytes 0..10 into the 11-entry structureVer in the order of the *_IDX
     * constants; hasSectionLength has already ensured indices 2..12 exist.
     */
    public void parseStructureVersion(byte[] structureVersionData, HeaderInfo headerInfo){
        byte headerLen = structureVersionData[1];
        headerInfo.structureVer = new byte[SECTOR_ADDR_TOTAL_LEN];
        headerInfo.structureVer[0] = structureVersionData[2+SCRAMBLE_VERSION_IDX]; //Scramble_version
        headerInfo.structureVer[1] = structureVersionData[2+CLIENT_INFO_VERSION_IDX];
        headerInfo.structureVer[2] = structureVersionData[2+DEVICE_BOOK_VERSION_IDX];
        headerInfo.structureVer[3] = structureVersionData[2+BOX_BOOK_VERSION_IDX];
        headerInfo.structureVer[4] = structureVersionData[2+CONFIG_TABLE_VERSION_IDX];
        headerInfo.structureVer[5] = structureVersionData[2+XML_VERSION_IDX];
        headerInfo.structureVer[6] = structureVersionData[2+SCRIPT_VERSION_IDX];
        headerInfo.structureVer[7] = structureVersionData[2+ACCESS_KEY_VERSION_IDX];
        headerInfo.structureVer[8] = structureVersionData[2+ROOM_INFO_VERSION_IDX];
        headerInfo.structureVer[9] = structureVersionData[2+CGI_VERSION_IDX];
        headerInfo.structureVer[10] = structureVersionData[2+DB_VERSION_IDX];
    }


    /**
     * Decodes the stored checksum: the payload minus its flag byte is reversed, then every byte is
     * inverted, so raw F2 F3 F4 F5 becomes F5 F4 F3 F2 and then 0A 0B 0C 0D.
     */
    public void parseCNC(byte[] header,HeaderInfo headerInfo) {
        int headerLen = header[1] & 0xff;
        int dataLen = headerLen - 1;

        byte[] checksum = new byte[dataLen];
        System.arraycopy(header,2,checksum,0, dataLen);

        int i = 0;
        int j = dataLen - 1;
        while(i < j) {
            byte temp = checksum[i];
            checksum[i] = checksum[j];
            checksum[j] = temp;
            i++;
            j--;
        }

        for (i = 0; i < dataLen; i++)
            checksum[i] = (byte) ((checksum[i] & 0xff) ^ 0xff);

        headerInfo.checksum = checksum;
    }


    /**
     * bChecksum is true only when the decoded checksum equals the last bytes of the CRC written
     * big-endian into eight bytes, aligned on the right: a CRC of 0x0A0B0C0D gives 00 00 00 00 0A
     * 0B 0C 0D, matched by checksum 0A 0B 0C 0D. A null or over-eight-byte checksum fails; an
     * empty one passes, as nothing is compared.
     */
    public void checkCRC(byte[] data,int offset,HeaderInfo headerInfo) {
        CRC32 crc = new CRC32();
        crc.update(data,0,offset);
        byte[] mess;
        mess = ByteBuffer.allocate(Long.SIZE/8).putLong(crc.getValue()).array();

        if (headerInfo.checksum == null || headerInfo.checksum.length > mess.length) {
            headerInfo.bChecksum = false;
            return;
        }

        headerInfo.bChecksum = true;
        int i = headerInfo.checksum.length - 1;
        int j = mess.length - 1;

        while(i >= 0) {
            if(headerInfo.checksum[i] != mess[j]) {
                headerInfo.bChecksum = false;
                break;
            }
            i--;
            j--;
        }
    }

}
