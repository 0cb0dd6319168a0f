/*
 * STAND-IN for the app's native library libJniLib, which is not in the project and cannot be had.
 * Written from the Java callers; the formats it reads and writes are this project's own and are fixed in
 * stubs/README.md (box replies, GUI file, TCP frames, encryption, compatibility strings, sync commands).
 * Only the natives the app calls are here. JSON is parsed by libcjson, host names go to libidn2.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <cjson/cJSON.h>
#include <idn2.h>

#include "com_obterel_vk6000_Utils_ProtocolWrapper.h"
#include "com_obterel_vk6000_Utils_CheckIPWrapper.h"
#include "com_obterel_vk6000_Utils_PunycodeConverterWrapper.h"
#include "com_obterel_vk6000_Utils_CmdConvertVisitorWrapper.h"
#include "com_obterel_vk6000_Module_ScrambleWrapper.h"
#include "com_obterel_vk6000_NetworkModule_TCP_TCPProcessWrapper.h"
#if __has_include("com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper.h")
#include "com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper.h"
#endif
/* Declared here as well, for the build in which CMPTInfoWrapper is not compiled yet (no javac header). */
JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper_getCMPTWithMask(JNIEnv *, jobject, jstring, jstring, jstring);
JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper_getProjectCMPT(JNIEnv *, jobject, jstring, jstring, jobject, jobject);
JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper_getProjectNonCMPT(JNIEnv *, jobject, jstring, jstring, jobject);

/* ---------- helpers ---------- */

/* The Java string as NUL-terminated UTF-8 (malloc'd; "" for null). */
static char *utf8(JNIEnv *env, jstring s)
{
	if (s == NULL) return strdup("");
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, arr);
	char *out = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
	out[n] = 0;
	return out;
}

/* A Java string from n bytes of UTF-8. */
static jstring jstrn(JNIEnv *env, const char *s, size_t n)
{
	jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) s);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	jstring ret = (jstring) (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"), arr, charset);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, charset);
	return ret;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return jstrn(env, s, strlen(s));
}

static jbyteArray jbytes(JNIEnv *env, const uint8_t *b, size_t n)
{
	jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) b);
	return arr;
}

/* Copy of a Java byte array, at most max bytes (malloc'd, never NULL). */
static uint8_t *cbytes(JNIEnv *env, jbyteArray a, jsize max, jsize *n)
{
	jsize len = a ? (*env)->GetArrayLength(env, a) : 0;
	if (max >= 0 && max < len) len = max;
	if (len < 0) len = 0;
	uint8_t *b = malloc(len + 1);
	if (len > 0) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) b);
	*n = len;
	return b;
}

static uint8_t *readFile(const char *path, size_t *n)
{
	FILE *f = fopen(path, "rb");
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long len = ftell(f);
	fseek(f, 0, SEEK_SET);
	uint8_t *b = malloc(len > 0 ? len : 1);
	if (len < 0 || fread(b, 1, len, f) != (size_t) len) {
		free(b);
		fclose(f);
		return NULL;
	}
	fclose(f);
	*n = (size_t) len;
	return b;
}

/* CRC-32 as java.util.zip.CRC32 computes it. */
static uint32_t crc32(const uint8_t *b, size_t n)
{
	uint32_t c = 0xFFFFFFFFu;
	for (size_t i = 0; i < n; i++) {
		c ^= b[i];
		for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1)));
	}
	return ~c;
}

/* The one cipher of the stand-in (README §2, §4): XOR with the key, repeated. */
static void xorKey(uint8_t *b, size_t n, const uint8_t *key, size_t keyLen)
{
	for (size_t i = 0; keyLen > 0 && i < n; i++) b[i] ^= key[i % keyLen];
}

/* ---------- ProtocolWrapper (README §1) ---------- */

#define PROTOCOL_NO_DATA     301
#define PROTOCOL_BAD_JSON    302
#define PROTOCOL_BAD_FIELD   303

enum { F_INT, F_HEX, F_STR };
static const struct { const char *key, *field; int type; } replyFields[] = {
	{"DeviceId", "deviceId", F_INT}, {"Ip", "ip", F_STR}, {"MacAddress", "mac", F_STR},
	{"FwVersion", "fwVersion", F_STR}, {"ModelName", "modelName", F_STR}, {"VList", "vList", F_STR},
	{"RList", "rList", F_STR}, {"CgiVersion", "cgiVersion", F_INT}, {"License", "license", F_STR},
	{"EnAccKeyType", "enAccKeyType", F_INT}, {"ShId", "shId", F_STR}, {"ClearMsgType", "clearMsgType", F_INT},
	{"RepeatCounter", "repeatCounter", F_INT}, {"GuiChkSum", "guiChkSum", F_STR}, {"ExpTime", "expTime", F_INT},
	{"DataType", "dataType", F_INT}, {"DataLen", "dataLen", F_INT}, {"ObjId", "objId", F_HEX},
	{"DataContent", "dataContent", F_STR}, {"ExtList", "extList", F_STR}, {"Status", "status", F_STR},
	{"OnvifAckMsg", "onvifAckMsg", F_STR}, {"AlertLevel", "alertLevel", F_INT},
	{"CmptProject", "cmptProject", F_STR}, {"CmptNonProject", "cmptNonProject", F_STR},
};

/* Text of a string or number item (buf holds numbers); NULL for other types. */
static const char *jsonText(const cJSON *it, char *buf, size_t n)
{
	if (cJSON_IsString(it)) return it->valuestring;
	if (cJSON_IsNumber(it)) {
		snprintf(buf, n, "%.15g", it->valuedouble);
		return buf;
	}
	return NULL;
}

/* An int field from a number, bool or numeric string; -1 for other types. */
static int jsonInt(const cJSON *it, int base, jint *out)
{
	if (cJSON_IsNumber(it)) *out = (jint) (uint32_t) (int64_t) it->valuedouble;
	else if (cJSON_IsBool(it)) *out = cJSON_IsTrue(it) ? 1 : 0;
	else if (cJSON_IsString(it)) *out = (jint) (uint32_t) strtoll(it->valuestring, NULL, base);
	else return -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_ProtocolWrapper_parseHttpData(JNIEnv *env, jobject self, jobject info, jstring receiveData)
{
	if (receiveData == NULL) return PROTOCOL_NO_DATA;
	char *text = utf8(env, receiveData);
	char *start = strchr(text, '{');
	if (start == NULL) {
		free(text);
		return PROTOCOL_NO_DATA;
	}
	cJSON *root = cJSON_Parse(start);
	free(text);
	if (root == NULL || !cJSON_IsObject(root)) {
		cJSON_Delete(root);
		return PROTOCOL_BAD_JSON;
	}
	jclass cls = (*env)->GetObjectClass(env, info);
	int ret = 0;
	cJSON *res = cJSON_GetObjectItemCaseSensitive(root, "Result");
	if (res != NULL) {
		jint v;
		if (cJSON_IsBool(res)) v = cJSON_IsTrue(res) ? 0 : 1; /* the sample's "Result":true is success */
		else if (jsonInt(res, 10, &v) != 0) ret = PROTOCOL_BAD_FIELD;
		if (ret == 0) (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "result", "I"), v);
	}
	cJSON *data = cJSON_GetObjectItemCaseSensitive(root, "Data");
	if (ret == 0 && data != NULL && !cJSON_IsObject(data)) ret = PROTOCOL_BAD_FIELD;
	for (size_t i = 0; ret == 0 && data != NULL && i < sizeof replyFields / sizeof replyFields[0]; i++) {
		cJSON *it = cJSON_GetObjectItemCaseSensitive(data, replyFields[i].key);
		if (it == NULL) continue;
		if (replyFields[i].type == F_STR) {
			char buf[32];
			const char *s = jsonText(it, buf, sizeof buf);
			if (s == NULL) {
				ret = PROTOCOL_BAD_FIELD;
				break;
			}
			(*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, replyFields[i].field, "Ljava/lang/String;"), jstr(env, s));
			if (strcmp(replyFields[i].key, "DataContent") == 0 && cJSON_GetObjectItemCaseSensitive(data, "DataLen") == NULL)
				(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "dataLen", "I"), (jint) strlen(s));
		} else {
			jint v;
			if (jsonInt(it, replyFields[i].type == F_HEX ? 16 : 10, &v) != 0) {
				ret = PROTOCOL_BAD_FIELD;
				break;
			}
			(*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, replyFields[i].field, "I"), v);
		}
	}
	cJSON_Delete(root);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Utils_ProtocolWrapper_getJniErrorMsg(JNIEnv *env, jobject self, jint code)
{
	char buf[64];
	switch (code) {
	case PROTOCOL_NO_DATA: return jstr(env, "Protocol error: the reply holds no data");
	case PROTOCOL_BAD_JSON: return jstr(env, "Protocol error: the reply is not valid JSON");
	case PROTOCOL_BAD_FIELD: return jstr(env, "Protocol error: a reply field has the wrong type");
	default:
		snprintf(buf, sizeof buf, "Protocol error (code %d)", (int) code);
		return jstr(env, buf);
	}
}

/* ---------- CheckIPWrapper (README §5) ---------- */

#define CHECK_IP_V4_PORT 3
#define CHECK_IP_V4 4
#define CHECK_IP_V6 6
#define CHECK_DOMAIN 10

static int ipKind(const char *s)
{
	struct in_addr a4;
	struct in6_addr a6;
	size_t n = strlen(s);
	if (n == 0 || n > 253) return -1;
	if (inet_pton(AF_INET, s, &a4) == 1) return CHECK_IP_V4;
	if (inet_pton(AF_INET6, s, &a6) == 1) return CHECK_IP_V6;
	const char *colon = strchr(s, ':');
	if (colon != NULL && strchr(colon + 1, ':') == NULL) {
		char host[64];
		size_t hl = colon - s;
		char *end;
		long port = strtol(colon + 1, &end, 10);
		if (hl < sizeof host && colon[1] != 0 && *end == 0 && port > 0 && port < 65536) {
			memcpy(host, s, hl);
			host[hl] = 0;
			if (inet_pton(AF_INET, host, &a4) == 1) return CHECK_IP_V4_PORT;
		}
		return -1;
	}
	/* A domain name: dot-separated labels of letters, digits, '-' or non-ASCII (IDN) bytes; a string of only
	   digits and dots is a bad IPv4 address, not a name. */
	int onlyDigits = 1, labelLen = 0;
	for (size_t i = 0; i <= n; i++) {
		unsigned char c = (unsigned char) s[i];
		if (c == '.' || c == 0) {
			if (labelLen == 0 || labelLen > 63 || s[i - 1] == '-') return -1;
			labelLen = 0;
			continue;
		}
		if (labelLen == 0 && c == '-') return -1;
		if (!(c >= '0' && c <= '9') && c != '-' && !(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && c < 0x80) return -1;
		if (!(c >= '0' && c <= '9')) onlyDigits = 0;
		labelLen++;
	}
	return onlyDigits ? -1 : CHECK_DOMAIN;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_CheckIPWrapper_checkIPAddress(JNIEnv *env, jobject self, jstring ip)
{
	char *s = utf8(env, ip);
	int ret = ipKind(s);
	free(s);
	return ret;
}

/* 1 inner (private, loopback, link-local), 2 outer, -1 not an IPv4 address. */
JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_CheckIPWrapper_checkIPType(JNIEnv *env, jobject self, jstring ip)
{
	char *s = utf8(env, ip);
	struct in_addr a;
	int ret = -1;
	if (inet_pton(AF_INET, s, &a) == 1) {
		uint32_t v = ntohl(a.s_addr);
		int inner = (v >> 24) == 10 || (v >> 20) == 0xAC1 || (v >> 16) == 0xC0A8 || (v >> 24) == 127 || (v >> 16) == 0xA9FE;
		ret = inner ? 1 : 2;
	}
	free(s);
	return ret;
}

/* ---------- PunycodeConverterWrapper (README §5) ---------- */

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Utils_PunycodeConverterWrapper_Convert(JNIEnv *env, jobject self, jstring url)
{
	if (url == NULL) return NULL;
	char *s = utf8(env, url);
	/* A trailing ":port" is kept as it is and only the host is converted. */
	char *colon = strrchr(s, ':');
	const char *port = "";
	if (colon != NULL && strchr(s, ':') == colon && colon[1] != 0 && strspn(colon + 1, "0123456789") == strlen(colon + 1)) {
		*colon = 0;
		port = colon + 1;
	}
	char *out = NULL;
	jstring ret = url;
	if (idn2_to_ascii_8z(s, &out, IDN2_NFC_INPUT | IDN2_TRANSITIONAL) == IDN2_OK) {
		size_t n = strlen(out) + strlen(port) + 2;
		char *buf = malloc(n);
		snprintf(buf, n, "%s%s%s", out, *port ? ":" : "", port);
		ret = jstr(env, buf);
		free(buf);
		idn2_free(out);
	}
	free(s);
	return ret;
}

/* ---------- ScrambleWrapper (README §2, §4) ---------- */

static jbyteArray xorCall(JNIEnv *env, jbyteArray in, jsize inLen, jbyteArray key, jsize keyLen)
{
	if (in == NULL || key == NULL) return NULL;
	jsize n, kn;
	uint8_t *b = cbytes(env, in, inLen, &n);
	uint8_t *k = cbytes(env, key, keyLen, &kn);
	jbyteArray ret = NULL;
	if (kn > 0) {
		xorKey(b, n, k, kn);
		ret = jbytes(env, b, n);
	}
	free(b);
	free(k);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_encryptData(JNIEnv *env, jobject self, jbyteArray in, jbyteArray key)
{
	return xorCall(env, in, -1, key, -1);
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_decryptData(JNIEnv *env, jobject self, jbyteArray in, jbyteArray key)
{
	return xorCall(env, in, -1, key, -1);
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_EncryptByBufWithKey(JNIEnv *env, jobject self, jbyteArray buf, jint len, jbyteArray key, jint keyLen, jint mode)
{
	return xorCall(env, buf, len < 0 ? 0 : len, key, keyLen < 0 ? 0 : keyLen);
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_DecryptByBufWithKey(JNIEnv *env, jobject self, jbyteArray buf, jint len, jbyteArray key, jint keyLen, jint mode)
{
	return xorCall(env, buf, len < 0 ? 0 : len, key, keyLen < 0 ? 0 : keyLen);
}

#define GUI_HEADER_LEN 86
#define GUI_KEY_LEN 16

static void putSector(uint8_t *p, int symbol, uint32_t addr, uint32_t len)
{
	p[0] = symbol;
	p[1] = 9;
	for (int i = 0; i < 3; i++) {
		p[2 + i] = (addr >> (8 * i)) & 0xFF;
		p[6 + i] = (len >> (8 * i)) & 0xFF;
	}
	p[10] = 1;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_genSecurityFileFromRawData(JNIEnv *env, jobject self, jstring rawFileName, jstring securityFileName)
{
	char *rawPath = utf8(env, rawFileName), *outPath = utf8(env, securityFileName);
	size_t n = 0;
	uint8_t *xml = readFile(rawPath, &n);
	int ret = -1;
	if (xml != NULL && n < 0x1000000) {
		uint8_t h[GUI_HEADER_LEN + GUI_KEY_LEN] = {'G', 'V', 'L', 'U'};
		uint32_t crc = crc32(xml, n);
		putSector(h + 4, 1, 0, 0);
		putSector(h + 15, 2, 0, 0);
		putSector(h + 26, 3, GUI_HEADER_LEN, GUI_KEY_LEN);
		putSector(h + 37, 4, GUI_HEADER_LEN + GUI_KEY_LEN, (uint32_t) n);
		static const uint8_t ap[] = {0xA1, 4, 4, 0, 0, 1};
		memcpy(h + 48, ap, sizeof ap);
		h[54] = 0xA2;
		h[55] = 9;
		char sum[9];
		snprintf(sum, sizeof sum, "%08X", crc);
		memcpy(h + 56, sum, 8);
		h[64] = 1;
		static const uint8_t ver[] = {0xA3, 12, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1};
		memcpy(h + 65, ver, sizeof ver);
		uint32_t hcrc = ~crc32(h, 79);
		h[79] = 0xA4;
		h[80] = 5;
		for (int i = 0; i < 4; i++) h[81 + i] = (hcrc >> (8 * i)) & 0xFF;
		h[85] = 0;
		uint32_t seed = crc;
		for (int i = 0; i < GUI_KEY_LEN; i++) {
			seed = seed * 1103515245u + 12345u;
			h[GUI_HEADER_LEN + i] = (seed >> 16) & 0xFF;
		}
		xorKey(xml, n, h + GUI_HEADER_LEN, GUI_KEY_LEN);
		FILE *f = fopen(outPath, "wb");
		if (f != NULL) {
			if (fwrite(h, 1, sizeof h, f) == sizeof h && fwrite(xml, 1, n, f) == n) ret = 0;
			if (fclose(f) != 0) ret = -1;
		}
	}
	free(xml);
	free(rawPath);
	free(outPath);
	return ret;
}

/* The body of a GUI-format buffer, descrambled (malloc'd), or NULL. */
static uint8_t *unscramble(const uint8_t *b, size_t n, size_t keyOff, size_t keyLen, size_t dataOff, size_t *outLen)
{
	if (keyLen == 0 || keyOff + keyLen > n || dataOff > n) return NULL;
	*outLen = n - dataOff;
	uint8_t *out = malloc(*outLen + 1);
	memcpy(out, b + dataOff, *outLen);
	xorKey(out, *outLen, b + keyOff, keyLen);
	return out;
}

static int mapInt(JNIEnv *env, jobject map, jmethodID get, const char *key)
{
	jobject v = (*env)->CallObjectMethod(env, map, get, (*env)->NewStringUTF(env, key));
	if (v == NULL) return -1;
	jclass cls = (*env)->GetObjectClass(env, v);
	return (*env)->CallIntMethod(env, v, (*env)->GetMethodID(env, cls, "intValue", "()I"));
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_getDataFromSecurityFile(JNIEnv *env, jobject self, jstring fileName, jobject container)
{
	jclass ccls = (*env)->GetObjectClass(env, container);
	jobject map = (*env)->CallObjectMethod(env, container, (*env)->GetMethodID(env, ccls, "getParameterMap", "()Ljava/util/Map;"));
	jmethodID get = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/Map"), "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	int keyOff = mapInt(env, map, get, "keyOffset"), keyLen = mapInt(env, map, get, "keyLength");
	int dataOff = mapInt(env, map, get, "dataOffset"), version = mapInt(env, map, get, "scrambleVersion");
	if (version != 1 || keyOff < 0 || keyLen <= 0 || dataOff < 0) return NULL;
	jbyteArray data = (jbyteArray) (*env)->CallObjectMethod(env, map, get, (*env)->NewStringUTF(env, "dataByte"));
	size_t n = 0;
	uint8_t *b;
	if (data != NULL) {
		jsize len;
		b = cbytes(env, data, -1, &len);
		n = len;
	} else {
		char *path = utf8(env, fileName);
		b = readFile(path, &n);
		free(path);
		if (b == NULL) return NULL;
	}
	size_t outLen;
	uint8_t *out = unscramble(b, n, keyOff, keyLen, dataOff, &outLen);
	free(b);
	if (out == NULL) return NULL;
	jbyteArray ret = jbytes(env, out, outLen);
	free(out);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Module_ScrambleWrapper_decryptFileToBuf(JNIEnv *env, jobject self, jstring fileName)
{
	char *path = utf8(env, fileName);
	size_t n = 0;
	uint8_t *b = readFile(path, &n);
	free(path);
	if (b == NULL) return NULL;
	size_t keyOff = 0, keyLen = 0, dataOff = n + 1, p = 4;
	if (n < 4 || memcmp(b, "GVLU", 4) != 0) p = n;
	/* Walk the header's sections: symbol, length, payload whose last byte is 1 when another follows. */
	while (p + 2 <= n && p + 2 + b[p + 1] <= n && b[p + 1] > 0) {
		const uint8_t *s = b + p;
		if ((s[0] == 3 || s[0] == 4) && s[1] >= 9) {
			size_t addr = s[2] | s[3] << 8 | s[4] << 16, len = s[6] | s[7] << 8 | s[8] << 16;
			if (s[0] == 3) {
				keyOff = addr;
				keyLen = len;
			} else {
				dataOff = addr;
			}
		}
		p += 2 + s[1];
		if (s[1 + s[1]] != 1) break;
	}
	size_t outLen;
	uint8_t *out = unscramble(b, n, keyOff, keyLen, dataOff, &outLen);
	free(b);
	if (out == NULL) return NULL;
	jstring ret = jstrn(env, (char *) out, outLen);
	free(out);
	return ret;
}

/* ---------- TCPProcessWrapper (README §3) ---------- */

#define TCP_HEADER_LEN 9
#define TCP_MAX_PAYLOAD (64u << 20)

static uint8_t *tcpBuf;
static size_t tcpLen, tcpCap;

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_NetworkModule_TCP_TCPProcessWrapper_setSendInformation(JNIEnv *env, jobject self, jbyteArray input, jint option, jint encryptFmt, jint inlen)
{
	jsize n;
	uint8_t *b = cbytes(env, input, inlen < 0 ? 0 : inlen, &n);
	uint8_t *f = malloc(TCP_HEADER_LEN + n);
	f[0] = 'V';
	f[1] = 'K';
	f[2] = (option >> 8) & 0xFF;
	f[3] = option & 0xFF;
	f[4] = encryptFmt & 0xFF;
	for (int i = 0; i < 4; i++) f[5 + i] = ((uint32_t) n >> (24 - 8 * i)) & 0xFF;
	memcpy(f + TCP_HEADER_LEN, b, n);
	jbyteArray ret = jbytes(env, f, TCP_HEADER_LEN + n);
	free(b);
	free(f);
	return ret;
}

JNIEXPORT jobjectArray JNICALL Java_com_obterel_vk6000_NetworkModule_TCP_TCPProcessWrapper_addDataToQueue(JNIEnv *env, jobject self, jbyteArray indata, jint inlen)
{
	jsize n;
	uint8_t *b = cbytes(env, indata, inlen < 0 ? 0 : inlen, &n);
	if (tcpLen + n > tcpCap) {
		tcpCap = (tcpLen + n) * 2;
		tcpBuf = realloc(tcpBuf, tcpCap);
	}
	memcpy(tcpBuf + tcpLen, b, n);
	tcpLen += n;
	free(b);

	jclass cls = (*env)->FindClass(env, "com/obterel/vk6000/NetworkModule/TCP/TCPParseInfo");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	jfieldID fCode = (*env)->GetFieldID(env, cls, "ctrlCode", "I"), fFmt = (*env)->GetFieldID(env, cls, "encryptFmt", "I");
	jfieldID fLen = (*env)->GetFieldID(env, cls, "nInfoLeng", "I"), fData = (*env)->GetFieldID(env, cls, "dataContent", "[B");
	jobject frames[256];
	int count = 0;
	size_t p = 0;
	while (count < 256) {
		/* skip to the next "VK"; a last lone 'V' may be the start of the next frame */
		while (p < tcpLen && !(tcpBuf[p] == 'V' && (p + 1 == tcpLen || tcpBuf[p + 1] == 'K'))) p++;
		if (tcpLen - p < TCP_HEADER_LEN) break;
		const uint8_t *h = tcpBuf + p;
		uint32_t len = (uint32_t) h[5] << 24 | h[6] << 16 | h[7] << 8 | h[8];
		if (len > TCP_MAX_PAYLOAD) {
			p++;
			continue;
		}
		if (tcpLen - p - TCP_HEADER_LEN < len) break;
		jobject info = (*env)->NewObject(env, cls, ctor);
		(*env)->SetIntField(env, info, fCode, h[2] << 8 | h[3]);
		(*env)->SetIntField(env, info, fFmt, h[4]);
		(*env)->SetIntField(env, info, fLen, (jint) len);
		jbyteArray content = jbytes(env, h + TCP_HEADER_LEN, len);
		(*env)->SetObjectField(env, info, fData, content);
		(*env)->DeleteLocalRef(env, content);
		frames[count++] = info;
		p += TCP_HEADER_LEN + len;
	}
	memmove(tcpBuf, tcpBuf + p, tcpLen - p);
	tcpLen -= p;
	if (count == 0) return NULL;
	jobjectArray ret = (*env)->NewObjectArray(env, count, cls, NULL);
	for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, ret, i, frames[i]);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_NetworkModule_TCP_TCPProcessWrapper_clearRemainTcpData(JNIEnv *env, jobject self)
{
	tcpLen = 0;
	return 0;
}

/* ---------- CmdConvertVisitorWrapper (README §7) ---------- */

enum { CONV_TOGGLE, CONV_RADIO, CONV_BAR, CONV_STATIC };

/* The callers pass (command, objId, groupId, parentId, condition, condVersion). */
static jstring convert(JNIEnv *env, int kind, jstring command, jstring condition)
{
	char *cmd = utf8(env, command), *cond = utf8(env, condition);
	char *semi = strchr(cmd, ';');
	jstring ret = kind == CONV_STATIC ? NULL : jstr(env, "");
	cJSON *root = cJSON_Parse(cond);
	if (semi != NULL && semi - cmd >= 2 && root != NULL) {
		*semi = 0;
		const char *varId = cmd + 2, *value = semi + 1;
		char *end = strchr(semi + 1, ';');
		if (end) *end = 0;
		cJSON *entry;
		cJSON *list = cJSON_IsArray(root) ? root : NULL;
		cJSON single = *root;
		single.next = NULL;
		for (entry = list ? list->child : &single; entry != NULL; entry = entry->next) {
			char b1[32], b2[32];
			const char *id = jsonText(cJSON_GetObjectItemCaseSensitive(entry, "varId"), b1, sizeof b1);
			if (id == NULL || strcmp(id, varId) != 0) continue;
			const char *on = jsonText(cJSON_GetObjectItemCaseSensitive(entry, "on"), b2, sizeof b2);
			if (kind == CONV_TOGGLE && on != NULL) {
				ret = jstr(env, strcmp(on, value) == 0 ? "toggle on" : "toggle off");
				break;
			}
			if (kind == CONV_RADIO && on != NULL) {
				if (strcmp(on, value) == 0) ret = jstr(env, "radio checked");
				break;
			}
			if (kind == CONV_BAR) {
				char *s = malloc(strlen(value) + 16);
				sprintf(s, "bar value:%s", value);
				ret = jstr(env, s);
				free(s);
				break;
			}
			if (kind == CONV_STATIC) {
				cJSON *match = cJSON_GetObjectItemCaseSensitive(entry, "value");
				const char *m = jsonText(match, b2, sizeof b2);
				const char *text = value;
				if (match != NULL) {
					if (m == NULL || strcmp(m, value) != 0) continue;
					text = jsonText(cJSON_GetObjectItemCaseSensitive(entry, "text"), b1, sizeof b1);
					if (text == NULL) text = "";
				}
				size_t tl = strlen(text);
				char *s = malloc(2 * tl + 8);
				strcpy(s, "1amsg=");
				for (size_t i = 0; i < tl; i++) sprintf(s + 6 + 2 * i, "%02X", (unsigned char) text[i]);
				ret = jstr(env, s);
				free(s);
				break;
			}
		}
	}
	cJSON_Delete(root);
	free(cmd);
	free(cond);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Utils_CmdConvertVisitorWrapper_newToggle(JNIEnv *env, jobject self, jstring cmd, jstring objId, jstring groupId, jstring parentId, jstring condition, jint condVersion)
{
	return convert(env, CONV_TOGGLE, cmd, condition);
}

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Utils_CmdConvertVisitorWrapper_newRadio(JNIEnv *env, jobject self, jstring cmd, jstring objId, jstring groupId, jstring parentId, jstring condition, jint condVersion)
{
	return convert(env, CONV_RADIO, cmd, condition);
}

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Utils_CmdConvertVisitorWrapper_newBar(JNIEnv *env, jobject self, jstring cmd, jstring objId, jstring groupId, jstring parentId, jstring condition, jint condVersion)
{
	return convert(env, CONV_BAR, cmd, condition);
}

JNIEXPORT jstring JNICALL Java_com_obterel_vk6000_Utils_CmdConvertVisitorWrapper_newStatic(JNIEnv *env, jobject self, jstring cmd, jstring objId, jstring groupId, jstring parentId, jstring condition, jint condVersion)
{
	return convert(env, CONV_STATIC, cmd, condition);
}

/* ---------- CMPTInfoWrapper (README §6) ---------- */

#define CMPT_FEATURES 52
/* CMPT_Info_Project's fields by feature index (the message-list indices CMPTInfoWrapper logs). */
static const char *const projectFields[CMPT_FEATURES] = {
	"UDP", "KNX", "Group_Button", "Slider_Bar", "Long_Press_Button", "Color_Button", "receive_Time_Setting", "vk108",
	"Tcp_Flag_On_Comman", "Scheduling", "Controlassist", "Wakeonlan", "Https", "New_Media_Component", "Button_Dialog",
	"Long_Length_Data", "Variable", "Btn_Password", "new_var_sync", "script_refactor", "tcp_server", "ip_based_option",
	"serial_keepalive", "vk258", "change_btn_name", "draw_shape", "dial_kit", "float", "require", "timer",
	"seperate_monitor", "seperate_schedule", "rtsp", "var_name_128", "websocket", "seperate_timer",
	"subpage_all_component", "ctrlpad_support_keypad", "udp_listen", "serial_modbus", "pronto_code",
	"serial_ext_adv_setting", "link_option", "variable_multi_lan", "knx_listen", "http_digest", "separate_variable",
	"variable_512", "domain_name", "kill_cmd", "save_variable", "button_drag",
};
static const char *const nonProjectFields[] = {
	"is_R2_platform", "support_rbs", "support_project_upload_background_copy", "support_TCP_run_script_server",
	"support_Lua_script", "support_support_upload_project", "support_support_ftp_server",
	"support_support_ethernet_advanced_setting", "support_support_expander_status", "support_HTTP_run_script_server",
	"support_support_deactivation",
};

/* The bits of a hex string, bit 0 = the lowest bit of the last digit (malloc'd), or NULL if not hex. */
static uint8_t *hexBits(JNIEnv *env, jstring s, int *nbits)
{
	char *t = utf8(env, s);
	size_t n = strlen(t);
	uint8_t *bits = calloc(4 * n + 1, 1);
	for (size_t i = 0; i < n; i++) {
		char c = t[n - 1 - i];
		int v = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
		if (v < 0) {
			free(bits);
			free(t);
			return NULL;
		}
		for (int k = 0; k < 4; k++) bits[4 * i + k] = (v >> k) & 1;
	}
	free(t);
	*nbits = (int) (4 * n);
	return bits;
}

static int bit(const uint8_t *bits, int n, int i)
{
	return i < n ? bits[i] : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper_getCMPTWithMask(JNIEnv *env, jobject self, jstring project, jstring box, jstring mask)
{
	int np, nb, nm;
	uint8_t *p = hexBits(env, project, &np), *b = hexBits(env, box, &nb), *m = hexBits(env, mask, &nm);
	jbyteArray ret = NULL;
	if (p && b && m) {
		uint8_t out[CMPT_FEATURES];
		for (int i = 0; i < CMPT_FEATURES; i++)
			out[i] = !bit(p, np, i) ? 0 : bit(b, nb, i) ? 0x01 : bit(m, nm, i) ? 0xFF : 0;
		ret = jbytes(env, out, CMPT_FEATURES);
	}
	free(p);
	free(b);
	free(m);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper_getProjectCMPT(JNIEnv *env, jobject self, jstring project, jstring app, jobject outProject, jobject outRange)
{
	int np, na;
	uint8_t *p = hexBits(env, project, &np), *a = hexBits(env, app, &na);
	if (p == NULL || a == NULL) {
		free(p);
		free(a);
		return -1;
	}
	jclass cls = (*env)->GetObjectClass(env, outProject);
	for (int i = 0; i < CMPT_FEATURES; i++) {
		char name[64];
		snprintf(name, sizeof name, "support_%s", projectFields[i]);
		jchar v = !bit(p, np, i) ? 0 : bit(a, na, i) ? 0x01 : 0xFE;
		(*env)->SetCharField(env, outProject, (*env)->GetFieldID(env, cls, name, "C"), v);
	}
	int begin = -1, end = -1;
	for (int i = na; i < np; i++) {
		if (!p[i]) continue;
		if (begin < 0) begin = i;
		end = i;
	}
	jclass rcls = (*env)->GetObjectClass(env, outRange);
	(*env)->CallVoidMethod(env, outRange, (*env)->GetMethodID(env, rcls, "setBegin", "(I)V"), begin);
	(*env)->CallVoidMethod(env, outRange, (*env)->GetMethodID(env, rcls, "setEnd", "(I)V"), end);
	free(p);
	free(a);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_obterel_vk6000_Utils_Compatibility_CMPTInfoWrapper_getProjectNonCMPT(JNIEnv *env, jobject self, jstring required, jstring box, jobject out)
{
	int nr, nb;
	uint8_t *r = hexBits(env, required, &nr), *b = hexBits(env, box, &nb);
	int ret = -1;
	if (r != NULL && b != NULL) {
		jclass cls = (*env)->GetObjectClass(env, out);
		for (int i = 0; i < (int) (sizeof nonProjectFields / sizeof nonProjectFields[0]); i++) {
			jchar v = bit(b, nb, i) ? 0x01 : bit(r, nr, i) ? 0xFE : 0xFF;
			(*env)->SetCharField(env, out, (*env)->GetFieldID(env, cls, nonProjectFields[i], "C"), v);
		}
		ret = 0;
	}
	free(r);
	free(b);
	return ret;
}
