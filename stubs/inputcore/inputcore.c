/*
 * Stand-in for the native input engine behind com.baidu.input.PlumCore: a small word table, in-memory
 * user words, phrase groups and cells; not the real engine.
 *
 * PlInit(n, names, keys, pi): names[0] word table (lines "code<TAB>word<TAB>freq<TAB>kind", kind
 * py, en, wb, bh or sym), names[1] user words, names[2] phrases, names[3] cells folder,
 * names[4] contacts. User words and phrases are written back by PlFlush and PlClose in the same
 * line format (user words as "code<TAB>word<TAB>freq<TAB>kind", phrases as
 * "group<TAB>code<TAB>text", with "#group<TAB>flags<TAB>name" lines for the groups).
 * Every answer is computed from the table and the input.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_WORDS 4096
#define MAX_CANDS 256
#define CODE_LEN 32
#define WORD_LEN 32

enum { K_PY = 1, K_EN = 2, K_BH = 3, K_WB = 4, K_SYM = 6, K_PHRASE = 15 };

typedef struct {
    char code[CODE_LEN];
    jchar word[WORD_LEN];
    int wlen;
    int freq;
    int kind;
    int user;   /* 0 system, 1 user word, 2 phrase, 3 cell word */
    int group;  /* phrase group or cell id */
} Entry;

typedef struct {
    int entry;
    int consumed;
} Cand;

typedef struct {
    int guid;
    int flags;
    char name[64];
} Group;

typedef struct {
    int id;
    int enabled;
    int ver;
    int count;
    char name[64];
} Cell;

static Entry words[MAX_WORDS];
static int wordCount;
static Cand cands[MAX_CANDS];
static int candCount;
static int listEntries[MAX_CANDS];
static int listCount;
static Group groups[32];
static int groupCount;
static int phraseGroupSel = -1;
static int phraseSel[MAX_CANDS];
static int phraseSelCount;
static Cell cells[32];
static int cellCount;
static char paths[5][512];
static unsigned char stat[13];
static int fuzzy[11];
static char keyMap[128];
static char contactPath[512];
static char contacts[64][8][64];
static int contactCount;
static int contactCreating;

/* ---- text helpers ---- */

static int utf8ToUtf16(const char *s, jchar *out, int max) {
    int n = 0;
    const unsigned char *p = (const unsigned char *) s;
    while (*p && n < max) {
        unsigned int c = *p++;
        if (c >= 0xE0 && p[0] && p[1]) {
            c = ((c & 0x0F) << 12) | ((p[0] & 0x3F) << 6) | (p[1] & 0x3F);
            p += 2;
        } else if (c >= 0xC0 && p[0]) {
            c = ((c & 0x1F) << 6) | (p[0] & 0x3F);
            p += 1;
        }
        out[n++] = (jchar) c;
    }
    return n;
}

static int utf16ToUtf8(const jchar *w, int len, char *out, int max) {
    int n = 0;
    for (int i = 0; i < len; i++) {
        unsigned int c = w[i];
        if (c < 0x80 && n + 1 < max) {
            out[n++] = (char) c;
        } else if (c < 0x800 && n + 2 < max) {
            out[n++] = (char) (0xC0 | (c >> 6));
            out[n++] = (char) (0x80 | (c & 0x3F));
        } else if (n + 3 < max) {
            out[n++] = (char) (0xE0 | (c >> 12));
            out[n++] = (char) (0x80 | ((c >> 6) & 0x3F));
            out[n++] = (char) (0x80 | (c & 0x3F));
        }
    }
    out[n] = 0;
    return n;
}

static void jstr(JNIEnv *env, jstring s, char *out, int max) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    strncpy(out, c, max - 1);
    out[max - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring newString(JNIEnv *env, const jchar *w, int len) {
    return (*env)->NewString(env, w, len);
}

static jstring newUtf(JNIEnv *env, const char *s) {
    jchar buf[512];
    return newString(env, buf, utf8ToUtf16(s, buf, 512));
}

static int kindOf(const char *k) {
    if (!strcmp(k, "py")) return K_PY;
    if (!strcmp(k, "en")) return K_EN;
    if (!strcmp(k, "wb")) return K_WB;
    if (!strcmp(k, "bh")) return K_BH;
    if (!strcmp(k, "sym")) return K_SYM;
    return K_PHRASE;
}

static const char *kindName(int k) {
    switch (k) {
    case K_PY: return "py";
    case K_EN: return "en";
    case K_WB: return "wb";
    case K_BH: return "bh";
    case K_SYM: return "sym";
    default: return "ph";
    }
}

static int listKind(int listType) {
    switch (listType) {
    case 2: return K_EN;
    case 3: return K_BH;
    case 4:
    case 5: return K_WB;
    case 6: return K_SYM;
    default: return K_PY;
    }
}

/* ---- word table ---- */

static int findWord(const char *code, const jchar *w, int wlen, int kind) {
    for (int i = 0; i < wordCount; i++) {
        if (words[i].kind == kind && words[i].wlen == wlen && !strcmp(words[i].code, code)
                && !memcmp(words[i].word, w, wlen * sizeof(jchar))) return i;
    }
    return -1;
}

static int addWord(const char *code, const jchar *w, int wlen, int freq, int kind, int user, int group) {
    if (wordCount >= MAX_WORDS || wlen <= 0) return -1;
    Entry *e = &words[wordCount];
    memset(e, 0, sizeof(*e));
    strncpy(e->code, code, CODE_LEN - 1);
    if (wlen > WORD_LEN) wlen = WORD_LEN;
    memcpy(e->word, w, wlen * sizeof(jchar));
    e->wlen = wlen;
    e->freq = freq;
    e->kind = kind;
    e->user = user;
    e->group = group;
    return wordCount++;
}

static void removeWord(int i) {
    memmove(&words[i], &words[i + 1], (wordCount - i - 1) * sizeof(Entry));
    wordCount--;
}

/* Reads "code<TAB>word<TAB>freq<TAB>kind" lines; '#' starts a comment. */
static int loadTable(const char *path, int user) {
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char line[512];
    int n = 0;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] == '#' || !line[0]) continue;
        char *code = strtok(line, "\t");
        char *word = strtok(NULL, "\t");
        char *freq = strtok(NULL, "\t");
        char *kind = strtok(NULL, "\t");
        if (!code || !word) continue;
        jchar w[WORD_LEN];
        int wl = utf8ToUtf16(word, w, WORD_LEN);
        if (addWord(code, w, wl, freq ? atoi(freq) : 1, kind ? kindOf(kind) : K_PY, user, 0) >= 0) n++;
    }
    fclose(f);
    return n;
}

static void saveUser(void) {
    if (!paths[1][0]) return;
    FILE *f = fopen(paths[1], "w");
    if (!f) return;
    char w[WORD_LEN * 3 + 1];
    for (int i = 0; i < wordCount; i++) {
        if (words[i].user != 1) continue;
        utf16ToUtf8(words[i].word, words[i].wlen, w, sizeof w);
        fprintf(f, "%s\t%s\t%d\t%s\n", words[i].code, w, words[i].freq, kindName(words[i].kind));
    }
    fclose(f);
}

static void savePhrases(void) {
    if (!paths[2][0]) return;
    FILE *f = fopen(paths[2], "w");
    if (!f) return;
    char w[WORD_LEN * 3 + 1];
    for (int g = 0; g < groupCount; g++) {
        fprintf(f, "#%d\t%d\t%s\n", groups[g].guid, groups[g].flags, groups[g].name);
    }
    for (int i = 0; i < wordCount; i++) {
        if (words[i].user != 2) continue;
        utf16ToUtf8(words[i].word, words[i].wlen, w, sizeof w);
        fprintf(f, "%d\t%s\t%s\n", words[i].group, words[i].code, w);
    }
    fclose(f);
}

static int addGroup(const char *name, int flags) {
    if (groupCount >= 32) return -1;
    int guid = 1;
    for (int g = 0; g < groupCount; g++) if (groups[g].guid >= guid) guid = groups[g].guid + 1;
    groups[groupCount].guid = guid;
    groups[groupCount].flags = flags;
    strncpy(groups[groupCount].name, name, 63);
    groupCount++;
    return guid;
}

static int loadPhrases(const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char line[512];
    int n = 0;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] == '#') {
            char *guid = strtok(line + 1, "\t");
            char *flags = strtok(NULL, "\t");
            char *name = strtok(NULL, "\t");
            if (guid && flags && name && groupCount < 32) {
                groups[groupCount].guid = atoi(guid);
                groups[groupCount].flags = atoi(flags);
                strncpy(groups[groupCount].name, name, 63);
                groupCount++;
            }
            continue;
        }
        char *group = strtok(line, "\t");
        char *code = strtok(NULL, "\t");
        char *text = strtok(NULL, "\t");
        if (!group || !code || !text) continue;
        jchar w[WORD_LEN];
        if (addWord(code, w, utf8ToUtf16(text, w, WORD_LEN), 1, K_PHRASE, 2, atoi(group)) >= 0) n++;
    }
    fclose(f);
    return n;
}

/* ---- matching ---- */

static const char *const T9[10] = {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

/* Whether input character c (a letter, or a 9-key digit) stands for letter l of a code. */
static int keyMatches(char c, char l) {
    if (c == l) return 1;
    if (c >= '2' && c <= '9') return strchr(T9[c - '0'], l) != NULL;
    if (c >= 0 && keyMap[(int) c] && keyMap[(int) c] == l) return 1;
    return 0;
}

/* How many input characters (apostrophes skipped) the code covers from the start of the input:
 * the input length when the code continues past the input, -1 when they differ. */
static int matchCode(const char *in, const char *code, int *covered) {
    int i = 0, j = 0;
    while (in[i] && code[j]) {
        if (in[i] == '\'') { i++; continue; }
        if (code[j] == '\'') { j++; continue; }
        if (!keyMatches(in[i], code[j])) return -1;
        i++;
        j++;
    }
    while (in[i] == '\'') i++;
    *covered = i;
    return code[j] ? 1 : 0; /* 1: code is longer than input (completion) */
}

static int rankOf(const Cand *c, int inLen) {
    const Entry *e = &words[c->entry];
    int full = c->consumed >= inLen;
    return (full ? 1000000 : 0) + c->consumed * 10000 + e->freq + (e->user ? 5000 : 0);
}

static int cmpRank;
static int cmpCands(const void *a, const void *b) {
    return rankOf((const Cand *) b, cmpRank) - rankOf((const Cand *) a, cmpRank);
}

static int find(const char *in, int listType) {
    int kind = listKind(listType);
    int inLen = (int) strlen(in);
    candCount = 0;
    if (kind == K_SYM) {
        for (int i = 0; i < wordCount && candCount < MAX_CANDS; i++) {
            if (words[i].kind == K_SYM) {
                cands[candCount].entry = i;
                cands[candCount++].consumed = inLen;
            }
        }
        return candCount;
    }
    if (inLen == 0) return 0;
    for (int i = 0; i < wordCount && candCount < MAX_CANDS; i++) {
        Entry *e = &words[i];
        int match = e->kind == kind || (kind == K_PY && e->kind == K_PHRASE && e->user == 2);
        if (!match || (e->user == 3 && !cells[e->group].enabled)) continue;
        int covered;
        int r = matchCode(in, e->code, &covered);
        if (r < 0) continue;
        /* a completion counts only when the whole input is covered */
        if (r == 1 && covered < inLen) continue;
        cands[candCount].entry = i;
        cands[candCount++].consumed = covered;
    }
    cmpRank = inLen;
    qsort(cands, candCount, sizeof(Cand), cmpCands);
    return candCount;
}

static void fillCore(JNIEnv *env, jobject out, const jchar *w, int wlen, int type, int index) {
    jclass cls = (*env)->GetObjectClass(env, out);
    jstring s = w ? newString(env, w, wlen) : NULL;
    (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "value", "Ljava/lang/String;"), s);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "type", "I"), type);
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, cls, "index", "I"), index);
    (*env)->SetBooleanField(env, out, (*env)->GetFieldID(env, cls, "isContact", "Z"), JNI_FALSE);
}

static int typeOf(const Entry *e) {
    switch (e->kind) {
    case K_EN: return e->user ? 12 : 11;
    case K_WB: return e->wlen > 1 ? (e->user ? 24 : 22) : (e->user ? 23 : 21);
    case K_PHRASE: return 15;
    case K_SYM: return 25;
    default: return e->user == 1 ? 4 : 0;
    }
}

static void codesOf(JNIEnv *env, jbyteArray arr, char *out, int max) {
    out[0] = 0;
    if (arr == NULL) return;
    int len = (*env)->GetArrayLength(env, arr);
    if (len >= max) len = max - 1;
    (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) out);
    out[len] = 0;
}

/* ---- JNI ---- */

#define FN(name) JNICALL Java_com_baidu_input_PlumCore_##name

JNIEXPORT jboolean FN(PlInit)(JNIEnv *env, jobject self, jint n, jobjectArray names, jintArray keys, jobject pi) {
    wordCount = candCount = listCount = groupCount = cellCount = 0;
    for (int i = 0; i < 5; i++) {
        paths[i][0] = 0;
        if (names && i < n && i < (*env)->GetArrayLength(env, names)) {
            jstr(env, (jstring) (*env)->GetObjectArrayElement(env, names, i), paths[i], 512);
        }
    }
    int loaded = loadTable(paths[0], 0);
    loadTable(paths[1], 1);
    loadPhrases(paths[2]);
    if (groupCount == 0) addGroup("Phrases", 1);
    return loaded > 0;
}

JNIEXPORT jboolean FN(PlClose)(JNIEnv *env, jobject self) {
    saveUser();
    savePhrases();
    wordCount = candCount = listCount = 0;
    return JNI_TRUE;
}

JNIEXPORT void FN(PlFlush)(JNIEnv *env, jobject self) {
    saveUser();
    savePhrases();
}

JNIEXPORT void FN(PlClean)(JNIEnv *env, jobject self) {
    candCount = listCount = 0;
}

JNIEXPORT void FN(PlSetStat)(JNIEnv *env, jobject self, jbyteArray s) {
    int len = (*env)->GetArrayLength(env, s);
    (*env)->GetByteArrayRegion(env, s, 0, len < 13 ? len : 13, (jbyte *) stat);
}

JNIEXPORT void FN(PlPySetMohu)(JNIEnv *env, jobject self, jbooleanArray m) {
    jboolean b[11] = {0};
    int len = (*env)->GetArrayLength(env, m);
    (*env)->GetBooleanArrayRegion(env, m, 0, len < 11 ? len : 11, b);
    for (int i = 0; i < 11; i++) fuzzy[i] = b[i];
}

JNIEXPORT jint FN(PlSetSP)(JNIEnv *env, jobject self, jstring path, jboolean on) {
    char p[512];
    jstr(env, path, p, sizeof p);
    FILE *f = on ? fopen(p, "r") : NULL;
    if (f) fclose(f);
    return on ? (f != NULL) : 0;
}

JNIEXPORT void FN(PlSetKeyMap)(JNIEnv *env, jobject self, jint hint, jchar code) {
    if (hint >= 0 && hint < 128) keyMap[hint] = (char) code;
}

JNIEXPORT void FN(PlCleanKeyMap)(JNIEnv *env, jobject self) {
    memset(keyMap, 0, sizeof keyMap);
}

JNIEXPORT jint FN(PlFind)(JNIEnv *env, jobject self, jbyteArray codes, jint pos, jint listType, jbyteArray scratch) {
    char in[128];
    codesOf(env, codes, in, sizeof in);
    return find(in, listType);
}

/* The input split into the syllables of the best candidate's code, apostrophes between them. */
JNIEXPORT jstring FN(PlGetShow)(JNIEnv *env, jobject self, jbyteArray codes, jint listType) {
    char in[128], out[256];
    codesOf(env, codes, in, sizeof in);
    int o = 0, i = 0;
    int kind = listKind(listType);
    if (kind != K_PY) return newUtf(env, in);
    while (in[i] && o < 250) {
        if (in[i] == '\'') { i++; continue; }
        /* longest single-character code that matches here */
        int best = 0;
        const char *bestCode = NULL;
        for (int k = 0; k < wordCount; k++) {
            if (words[k].kind != K_PY || words[k].wlen != 1) continue;
            int covered;
            int r = matchCode(in + i, words[k].code, &covered);
            if (r == 0 && covered > best) { best = covered; bestCode = words[k].code; }
        }
        if (o > 0) out[o++] = '\'';
        if (best == 0) {
            while (in[i] && in[i] != '\'' && o < 250) out[o++] = in[i++];
        } else {
            for (int c = 0; c < best && o < 250; c++) out[o++] = bestCode[c];
            i += best;
        }
    }
    out[o] = 0;
    return newUtf(env, out);
}

JNIEXPORT void FN(PlGetStr)(JNIEnv *env, jobject self, jobject out, jint idx, jint listType, jbyteArray codes) {
    if (idx < 0 || idx >= candCount) {
        fillCore(env, out, NULL, 0, 0, idx);
        return;
    }
    Entry *e = &words[cands[idx].entry];
    fillCore(env, out, e->word, e->wlen, typeOf(e), idx);
}

JNIEXPORT jintArray FN(PlSelInfo)(JNIEnv *env, jobject self, jint idx) {
    if (idx < 0 || idx >= candCount) {
        jintArray r = (*env)->NewIntArray(env, 2);
        return r;
    }
    Entry *e = &words[cands[idx].entry];
    jint buf[2 + WORD_LEN];
    buf[0] = e->wlen;
    buf[1] = cands[idx].consumed;
    for (int i = 0; i < e->wlen; i++) buf[2 + i] = e->word[i];
    jintArray r = (*env)->NewIntArray(env, 2 + e->wlen);
    (*env)->SetIntArrayRegion(env, r, 0, 2 + e->wlen, buf);
    return r;
}

/* Association: words that start with the last character of the committed text. */
JNIEXPORT jint FN(PlPyGetTi)(JNIEnv *env, jobject self, jstring text) {
    candCount = 0;
    if (text == NULL) return 0;
    int len = (*env)->GetStringLength(env, text);
    if (len == 0) return 0;
    jchar last;
    (*env)->GetStringRegion(env, text, len - 1, 1, &last);
    for (int i = 0; i < wordCount && candCount < MAX_CANDS; i++) {
        if (words[i].kind == K_PY && words[i].wlen > 1 && words[i].word[0] == last) {
            cands[candCount].entry = i;
            cands[candCount++].consumed = 0;
        }
    }
    cmpRank = 1;
    qsort(cands, candCount, sizeof(Cand), cmpCands);
    return candCount;
}

JNIEXPORT jintArray FN(PlMatchInfo)(JNIEnv *env, jobject self, jint idx) {
    /* the characters of candidate idx past its first one: what follows the association */
    int n = 0;
    jint buf[2 + WORD_LEN];
    if (idx >= 0 && idx < candCount) {
        Entry *e = &words[cands[idx].entry];
        for (int i = 1; i < e->wlen; i++) buf[2 + n++] = e->word[i];
    }
    buf[0] = n;
    buf[1] = 0;
    jintArray r = (*env)->NewIntArray(env, 2 + n);
    (*env)->SetIntArrayRegion(env, r, 0, 2 + n, buf);
    return r;
}

JNIEXPORT jint FN(PlGetList)(JNIEnv *env, jobject self, jbyteArray codes, jint listType) {
    listCount = 0;
    int kind = listKind(listType);
    if (kind != K_SYM) return 0;
    for (int i = 0; i < wordCount && listCount < MAX_CANDS; i++) {
        if (words[i].kind == K_SYM) listEntries[listCount++] = i;
    }
    return listCount;
}

JNIEXPORT void FN(PlGetListStr)(JNIEnv *env, jobject self, jobject out, jint row, jint listType) {
    if (row < 0 || row >= listCount) {
        fillCore(env, out, NULL, 0, 0, row);
        return;
    }
    Entry *e = &words[listEntries[row]];
    fillCore(env, out, e->word, e->wlen, 0, row);
}

JNIEXPORT jint FN(PlGetMatchLen)(JNIEnv *env, jobject self) {
    int max = 0;
    for (int i = 0; i < wordCount; i++) {
        if (words[i].kind == K_WB && (int) strlen(words[i].code) > max) max = (int) strlen(words[i].code);
    }
    return max;
}

/* How likely each letter a-z (then the apostrophe) is to come next after the current input. */
JNIEXPORT void FN(PlGetHotLetter)(JNIEnv *env, jobject self, jbyteArray out) {
    int count[27] = {0};
    int best = 0;
    for (int c = 0; c < candCount; c++) {
        Entry *e = &words[cands[c].entry];
        if (e->kind != K_PY) continue;
        int covered = cands[c].consumed;
        const char *code = e->code;
        int j = 0, k = 0;
        while (code[j] && k < covered) { if (code[j] != '\'') k++; j++; }
        char next = code[j];
        int slot = next == '\'' ? 26 : (next >= 'a' && next <= 'z' ? next - 'a' : -1);
        if (slot >= 0 && ++count[slot] > best) best = count[slot];
    }
    jbyte hot[27];
    for (int i = 0; i < 27; i++) hot[i] = (jbyte) (best ? (count[i] * 3 + best - 1) / best : 0);
    int len = (*env)->GetArrayLength(env, out);
    (*env)->SetByteArrayRegion(env, out, 0, len < 27 ? len : 27, hot);
}

static int userAdd(const char *code, const jchar *w, int wlen, int kind) {
    int i = findWord(code, w, wlen, kind);
    if (i >= 0) {
        words[i].freq++;
        return 0;
    }
    return addWord(code, w, wlen, 1, kind, 1, 0) >= 0;
}

/* The pinyin of a word: the codes of its characters in the table, apostrophes between. */
static void pinyinOf(const jchar *w, int wlen, char *out, int max) {
    int o = 0;
    out[0] = 0;
    for (int c = 0; c < wlen; c++) {
        const char *code = NULL;
        int freq = -1;
        for (int i = 0; i < wordCount; i++) {
            if (words[i].kind == K_PY && words[i].wlen == 1 && words[i].word[0] == w[c] && words[i].freq > freq) {
                code = words[i].code;
                freq = words[i].freq;
            }
        }
        if (!code) { out[0] = 0; return; }
        if (c > 0 && o < max - 1) out[o++] = '\'';
        for (int j = 0; code[j] && o < max - 1; j++) out[o++] = code[j];
        out[o] = 0;
    }
}

JNIEXPORT jboolean FN(PlPyAdd)(JNIEnv *env, jobject self, jstring word, jint len) {
    jchar w[WORD_LEN];
    int wl = (*env)->GetStringLength(env, word);
    if (wl <= 0 || wl > 8) return JNI_FALSE;
    (*env)->GetStringRegion(env, word, 0, wl, w);
    char code[CODE_LEN];
    pinyinOf(w, wl, code, CODE_LEN);
    if (!code[0]) return JNI_FALSE;
    return userAdd(code, w, wl, K_PY) >= 0;
}

JNIEXPORT void FN(PlPyPull)(JNIEnv *env, jobject self, jcharArray s, jint len) {
    jchar w[WORD_LEN];
    int n = (*env)->GetArrayLength(env, s);
    if (len > n) len = n;
    if (len <= 1 || len > WORD_LEN) return;
    (*env)->GetCharArrayRegion(env, s, 0, len, w);
    char code[CODE_LEN];
    pinyinOf(w, len, code, CODE_LEN);
    if (code[0]) userAdd(code, w, len, K_PY);
}

JNIEXPORT jboolean FN(PlEnPull)(JNIEnv *env, jobject self, jstring word, jint freq) {
    char s[CODE_LEN];
    jstr(env, word, s, sizeof s);
    if (!s[0]) return JNI_FALSE;
    jchar w[WORD_LEN];
    int wl = utf8ToUtf16(s, w, WORD_LEN);
    for (int i = 0; s[i]; i++) if (s[i] >= 'A' && s[i] <= 'Z') s[i] += 32;
    return userAdd(s, w, wl, K_EN) >= 0;
}

JNIEXPORT jint FN(PlPyFindLe)(JNIEnv *env, jobject self, jcharArray rime, jint max) {
    return 0;
}

JNIEXPORT jboolean FN(PlIsSysword)(JNIEnv *env, jobject self, jbyteArray en, jint idx, jint len, jboolean isCn) {
    if (idx < 0 || idx >= candCount) return JNI_TRUE;
    return words[cands[idx].entry].user == 0;
}

JNIEXPORT void FN(PlDelCi)(JNIEnv *env, jobject self, jbyteArray en, jint idx, jint len, jboolean isCn) {
    if (idx < 0 || idx >= candCount) return;
    int e = cands[idx].entry;
    if (words[e].user != 1) return;
    removeWord(e);
    memmove(&cands[idx], &cands[idx + 1], (candCount - idx - 1) * sizeof(Cand));
    candCount--;
    for (int c = 0; c < candCount; c++) if (cands[c].entry > e) cands[c].entry--;
}

/* The user words (sys false) or the words of the cell with that id, for PlGetStr. */
JNIEXPORT jint FN(PlGetCi)(JNIEnv *env, jobject self, jint cellId, jboolean sys) {
    candCount = 0;
    for (int i = 0; i < wordCount && candCount < MAX_CANDS; i++) {
        int take = cellId != 0 ? (words[i].user == 3 && cells[words[i].group].id == cellId) : words[i].user == 1;
        if (take) {
            cands[candCount].entry = i;
            cands[candCount++].consumed = 0;
        }
    }
    return candCount;
}

JNIEXPORT jint FN(PlCleanCK)(JNIEnv *env, jobject self, jint type) {
    int n = 0;
    for (int i = wordCount - 1; i >= 0; i--) {
        if (words[i].user == 1) { removeWord(i); n++; }
    }
    candCount = 0;
    return n;
}

JNIEXPORT jint FN(PlExportCK)(JNIEnv *env, jobject self, jstring path, jint type) {
    char p[512], w[WORD_LEN * 3 + 1];
    jstr(env, path, p, sizeof p);
    FILE *f = fopen(p, "w");
    if (!f) return -1;
    int n = 0;
    for (int i = 0; i < wordCount; i++) {
        Entry *e = &words[i];
        if (type == 2 ? e->user != 2 : e->user != 1) continue;
        utf16ToUtf8(e->word, e->wlen, w, sizeof w);
        if (e->user == 2) fprintf(f, "%d\t%s\t%s\n", e->group, e->code, w);
        else fprintf(f, "%s\t%s\t%d\t%s\n", e->code, w, e->freq, kindName(e->kind));
        n++;
    }
    fclose(f);
    return n;
}

JNIEXPORT jint FN(PlImportCK)(JNIEnv *env, jobject self, jstring path, jint mode) {
    char p[512];
    jstr(env, path, p, sizeof p);
    return mode == 2 ? loadPhrases(p) : loadTable(p, 1);
}

JNIEXPORT void FN(PlCH3Export)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c) {
    char p[512], w[WORD_LEN * 3 + 1];
    jstr(env, b, p, sizeof p);
    FILE *f = fopen(p, "w");
    if (!f) return;
    for (int i = 0; i < wordCount; i++) {
        if (words[i].user != 1) continue;
        utf16ToUtf8(words[i].word, words[i].wlen, w, sizeof w);
        fprintf(f, "%s\t%d\n", w, words[i].freq);
    }
    fclose(f);
}

/* ---- phrase groups ---- */

JNIEXPORT jint FN(PlPhraseGPGetCount)(JNIEnv *env, jobject self) {
    return groupCount;
}

JNIEXPORT jstring FN(PlPhraseGPGetInfo)(JNIEnv *env, jobject self, jint i) {
    if (i < 0 || i >= groupCount) return NULL;
    char s[128];
    snprintf(s, sizeof s, "%d|%d|%s", groups[i].flags, groups[i].guid, groups[i].name);
    return newUtf(env, s);
}

/* action 1 add, 2 edit, 3 delete; -2 when the name is taken by another group. */
JNIEXPORT jint FN(PlPhraseGPEdit)(JNIEnv *env, jobject self, jint idx, jstring name, jboolean checked, jbyte status, jbyte action) {
    char n[64];
    jstr(env, name, n, sizeof n);
    for (int g = 0; g < groupCount; g++) {
        if (action != 3 && g != idx && !strcmp(groups[g].name, n)) return -2;
    }
    if (action == 1) return addGroup(n, checked ? 1 : 0);
    if (idx < 0 || idx >= groupCount) return -1;
    if (action == 3) {
        int guid = groups[idx].guid;
        for (int i = wordCount - 1; i >= 0; i--) if (words[i].user == 2 && words[i].group == guid) removeWord(i);
        memmove(&groups[idx], &groups[idx + 1], (groupCount - idx - 1) * sizeof(Group));
        groupCount--;
        return 0;
    }
    strncpy(groups[idx].name, n, 63);
    groups[idx].flags = checked ? 1 : 0;
    return 0;
}

JNIEXPORT jint FN(PlPhraseFind)(JNIEnv *env, jobject self, jint guid) {
    phraseSelCount = 0;
    phraseGroupSel = guid;
    for (int i = 0; i < wordCount && phraseSelCount < MAX_CANDS; i++) {
        if (words[i].user == 2 && (guid == 0 || words[i].group == guid)) phraseSel[phraseSelCount++] = i;
    }
    return phraseSelCount;
}

JNIEXPORT jstring FN(PlPhraseGetInfo)(JNIEnv *env, jobject self, jint i) {
    if (i < 0 || i >= phraseSelCount) return NULL;
    Entry *e = &words[phraseSel[i]];
    char w[WORD_LEN * 3 + 1], s[256];
    utf16ToUtf8(e->word, e->wlen, w, sizeof w);
    snprintf(s, sizeof s, "%d|%d|%s|%s", e->group, e->freq, e->code, w);
    return newUtf(env, s);
}

/* action 1 add, 2 edit (index is the entry of the last PlPhraseFind), 3 delete; -2 duplicate. */
JNIEXPORT jint FN(PlPhraseEdit)(JNIEnv *env, jobject self, jint index, jint group, jstring code, jstring text, jint pos, jbyte action) {
    char c[CODE_LEN], t[WORD_LEN * 3 + 1];
    jstr(env, code, c, sizeof c);
    jstr(env, text, t, sizeof t);
    jchar w[WORD_LEN];
    int wl = utf8ToUtf16(t, w, WORD_LEN);
    int guid = group > 0 ? group : (groupCount ? groups[0].guid : addGroup("Phrases", 1));
    if (action == 3 || action == 2) {
        if (index < 0 || index >= phraseSelCount) return -1;
        int e = phraseSel[index];
        if (action == 3) {
            removeWord(e);
        } else {
            strncpy(words[e].code, c, CODE_LEN - 1);
            memcpy(words[e].word, w, wl * sizeof(jchar));
            words[e].wlen = wl;
        }
        phraseSelCount = 0;
        return 0;
    }
    if (findWord(c, w, wl, K_PHRASE) >= 0) return -2;
    return addWord(c, w, wl, pos > 0 ? pos : 1, K_PHRASE, 2, guid) >= 0 ? 1 : -1;
}

JNIEXPORT jint FN(PlPhraseImport)(JNIEnv *env, jobject self, jstring path) {
    char p[512];
    jstr(env, path, p, sizeof p);
    return loadPhrases(p);
}

JNIEXPORT jint FN(PlPhraseExport)(JNIEnv *env, jobject self, jstring path, jint info) {
    char p[512];
    jstr(env, path, p, sizeof p);
    char saved[512];
    strcpy(saved, paths[2]);
    strcpy(paths[2], p);
    savePhrases();
    strcpy(paths[2], saved);
    int n = 0;
    for (int i = 0; i < wordCount; i++) if (words[i].user == 2) n++;
    return n;
}

JNIEXPORT void FN(PlloadPhrase)(JNIEnv *env, jobject self, jboolean redo) {
    if (!redo) return;
    for (int i = wordCount - 1; i >= 0; i--) if (words[i].user == 2) removeWord(i);
    groupCount = 0;
    loadPhrases(paths[2]);
    if (groupCount == 0) addGroup("Phrases", 1);
}

/* ---- cells: "#name", "#ver", "#guid" header lines, then "code<TAB>word" lines ---- */

JNIEXPORT jint FN(PlCellInstall)(JNIEnv *env, jobject self, jstring path) {
    char p[512], line[512];
    jstr(env, path, p, sizeof p);
    FILE *f = fopen(p, "r");
    if (!f) return 1;
    if (cellCount >= 32) { fclose(f); return 2; }
    Cell *c = &cells[cellCount];
    memset(c, 0, sizeof *c);
    c->enabled = 1;
    c->id = cellCount + 1;
    int n = 0;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!strncmp(line, "#name", 5)) { strncpy(c->name, line + 6, 63); continue; }
        if (!strncmp(line, "#ver", 4)) { c->ver = atoi(line + 5); continue; }
        if (!strncmp(line, "#guid", 5)) { c->id = atoi(line + 6) & 0xFF; continue; }
        char *code = strtok(line, "\t");
        char *word = strtok(NULL, "\t");
        if (!code || !word) continue;
        jchar w[WORD_LEN];
        if (addWord(code, w, utf8ToUtf16(word, w, WORD_LEN), 1, K_PY, 3, cellCount) >= 0) n++;
    }
    fclose(f);
    if (n == 0) return 5;
    c->count = n;
    cellCount++;
    return (1 << 24) | c->id;
}

static int cellIndex(int id) {
    for (int i = 0; i < cellCount; i++) if (cells[i].id == id) return i;
    return -1;
}

JNIEXPORT jint FN(PlCellEnable)(JNIEnv *env, jobject self, jint id, jboolean on) {
    int i = cellIndex(id);
    if (i < 0) return -1;
    cells[i].enabled = on;
    return 0;
}

JNIEXPORT jint FN(PlCellUninstall)(JNIEnv *env, jobject self, jint id) {
    int c = cellIndex(id);
    if (c < 0) return -1;
    for (int i = wordCount - 1; i >= 0; i--) if (words[i].user == 3 && words[i].group == c) removeWord(i);
    for (int i = 0; i < wordCount; i++) if (words[i].user == 3 && words[i].group > c) words[i].group--;
    memmove(&cells[c], &cells[c + 1], (cellCount - c - 1) * sizeof(Cell));
    cellCount--;
    return 0;
}

JNIEXPORT jint FN(PlCellGetinfo)(JNIEnv *env, jobject self, jobjectArray infos) {
    int len = infos ? (*env)->GetArrayLength(env, infos) : 0;
    int n = 0;
    for (int i = 0; i < cellCount && n < len; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, infos, n);
        if (o == NULL) continue;
        jclass cls = (*env)->GetObjectClass(env, o);
        jmethodID setInt = (*env)->GetMethodID(env, cls, "set_int", "(IIIIIIIIIIII)V");
        jmethodID setStr = (*env)->GetMethodID(env, cls, "set_str", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        int guid = (cells[i].enabled ? 0x80000000 : 0) | cells[i].id;
        (*env)->CallVoidMethod(env, o, setInt, cells[i].id, guid, cells[i].ver, 0, 0, 1, cells[i].ver, cells[i].ver, 0, 0, 0, cells[i].count);
        jstring name = newUtf(env, cells[i].name);
        (*env)->CallVoidMethod(env, o, setStr, name, name, name, name);
        n++;
    }
    return n;
}

JNIEXPORT jintArray FN(PlGetCoreInfo)(JNIEnv *env, jobject self) {
    jint info[2] = {cellCount ? cells[0].id : 0, wordCount};
    jintArray r = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, r, 0, 2, info);
    return r;
}

/* ---- contacts: records of up to 8 fields, field 0 the name ---- */

JNIEXPORT jboolean FN(PlCtBeginCreate)(JNIEnv *env, jobject self, jstring path, jobjectArray names, jint number, jint mode) {
    jstr(env, path, contactPath, sizeof contactPath);
    contactCount = 0;
    contactCreating = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(PlCtAddRecord)(JNIEnv *env, jobject self, jstring name, jobjectArray values, jint pos) {
    if (!contactCreating || contactCount >= 64) return JNI_FALSE;
    memset(contacts[contactCount], 0, sizeof contacts[0]);
    jstr(env, name, contacts[contactCount][0], 64);
    int n = values ? (*env)->GetArrayLength(env, values) : 0;
    for (int i = 0; i < n && i < 7; i++) {
        jstr(env, (jstring) (*env)->GetObjectArrayElement(env, values, i), contacts[contactCount][i + 1], 64);
    }
    contactCount++;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(PlCtEndCreate)(JNIEnv *env, jobject self) {
    contactCreating = 0;
    FILE *f = fopen(contactPath[0] ? contactPath : paths[4], "w");
    if (!f) return JNI_FALSE;
    for (int c = 0; c < contactCount; c++) {
        for (int i = 0; i < 8; i++) fprintf(f, "%s%c", contacts[c][i], i < 7 ? '\t' : '\n');
    }
    fclose(f);
    return JNI_TRUE;
}

/* null when no contact has that name; else the labels of its fields, then their values. */
JNIEXPORT jobjectArray FN(PlCtGetContact)(JNIEnv *env, jobject self, jstring key) {
    char k[64];
    jstr(env, key, k, sizeof k);
    for (int c = 0; c < contactCount; c++) {
        if (strcmp(contacts[c][0], k)) continue;
        int n = 0;
        for (int i = 1; i < 8; i++) if (contacts[c][i][0]) n++;
        jclass str = (*env)->FindClass(env, "java/lang/String");
        jobjectArray r = (*env)->NewObjectArray(env, 2 * (n + 1), str, NULL);
        char label[16];
        (*env)->SetObjectArrayElement(env, r, 0, newUtf(env, "name"));
        (*env)->SetObjectArrayElement(env, r, n + 1, newUtf(env, contacts[c][0]));
        int j = 1;
        for (int i = 1; i < 8; i++) {
            if (!contacts[c][i][0]) continue;
            snprintf(label, sizeof label, "field%d", i);
            (*env)->SetObjectArrayElement(env, r, j, newUtf(env, label));
            (*env)->SetObjectArrayElement(env, r, n + 1 + j, newUtf(env, contacts[c][i]));
            j++;
        }
        return r;
    }
    return NULL;
}

/* ---- transforms ---- */

static unsigned char keyAt(int i) {
    return (unsigned char) (0x5A ^ (i * 31 + 7));
}

JNIEXPORT void FN(PlEncoder)(JNIEnv *env, jobject self, jbyteArray buf, jboolean encode) {
    int len = (*env)->GetArrayLength(env, buf);
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (int i = 0; i < len; i++) b[i] ^= keyAt(i);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
}

JNIEXPORT jint FN(PlRsaGetBufferNeed)(JNIEnv *env, jobject self, jint len) {
    return ((len + 4 * 8 + 127) / 128) * 128 + 4 * 8;
}

JNIEXPORT void FN(PlRsaEncoder)(JNIEnv *env, jobject self, jbyteArray buf) {
    FN(PlEncoder)(env, self, buf, JNI_TRUE);
}

/* The parts joined with '&', each byte turned by the same keyed transform, as hex text. */
JNIEXPORT jbyteArray FN(PlMartine)(JNIEnv *env, jobject self, jobjectArray parts) {
    char joined[4096];
    int o = 0;
    int n = parts ? (*env)->GetArrayLength(env, parts) : 0;
    for (int i = 0; i < n && o < 4000; i++) {
        char s[1024];
        jstr(env, (jstring) (*env)->GetObjectArrayElement(env, parts, i), s, sizeof s);
        if (i > 0) joined[o++] = '&';
        for (int j = 0; s[j] && o < 4000; j++) joined[o++] = s[j];
    }
    static const char hex[] = "0123456789abcdef";
    jbyte out[8192];
    for (int i = 0; i < o; i++) {
        unsigned char b = (unsigned char) joined[i] ^ keyAt(i);
        out[2 * i] = hex[b >> 4];
        out[2 * i + 1] = hex[b & 15];
    }
    jbyteArray r = (*env)->NewByteArray(env, 2 * o);
    (*env)->SetByteArrayRegion(env, r, 0, 2 * o, out);
    return r;
}

/* A hex checksum of the four parts and the package name, then a 0 byte that the caller drops. */
JNIEXPORT jbyteArray FN(PlGetProductVersions)(JNIEnv *env, jobject self, jobjectArray parts, jobject pi) {
    unsigned int h = 2166136261u;
    int n = parts ? (*env)->GetArrayLength(env, parts) : 0;
    for (int i = 0; i < n; i++) {
        char s[512];
        jstr(env, (jstring) (*env)->GetObjectArrayElement(env, parts, i), s, sizeof s);
        for (int j = 0; s[j]; j++) h = (h ^ (unsigned char) s[j]) * 16777619u;
        h = (h ^ '|') * 16777619u;
    }
    if (pi != NULL) {
        jclass cls = (*env)->GetObjectClass(env, pi);
        char s[256];
        jstr(env, (jstring) (*env)->GetObjectField(env, pi, (*env)->GetFieldID(env, cls, "packageName", "Ljava/lang/String;")), s, sizeof s);
        for (int j = 0; s[j]; j++) h = (h ^ (unsigned char) s[j]) * 16777619u;
    }
    char out[16];
    snprintf(out, sizeof out, "%08x", h);
    jbyteArray r = (*env)->NewByteArray(env, 9);
    (*env)->SetByteArrayRegion(env, r, 0, 9, (jbyte *) out);
    return r;
}

/* Recolours src into dst: each pixel keeps its alpha and takes rgb scaled by its brightness. */
JNIEXPORT void FN(GlChangeColor)(JNIEnv *env, jobject self, jintArray src, jintArray dst, jint rgb) {
    int len = (*env)->GetArrayLength(env, src);
    int dlen = (*env)->GetArrayLength(env, dst);
    if (dlen < len) len = dlen;
    jint *s = (*env)->GetIntArrayElements(env, src, NULL);
    jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
    for (int i = 0; i < len; i++) {
        unsigned int p = (unsigned int) s[i];
        unsigned int lum = (((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8;
        unsigned int r = (((rgb >> 16) & 255) * lum) / 255;
        unsigned int g = (((rgb >> 8) & 255) * lum) / 255;
        unsigned int b = ((rgb & 255) * lum) / 255;
        d[i] = (jint) ((p & 0xFF000000u) | (r << 16) | (g << 8) | b);
    }
    (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
}

/* Night mode: each colour channel at half its value, alpha kept. */
JNIEXPORT void FN(GlSetNight)(JNIEnv *env, jobject self, jintArray px, jint n) {
    int len = (*env)->GetArrayLength(env, px);
    if (n > len) n = len;
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    for (int i = 0; i < n; i++) {
        unsigned int c = (unsigned int) p[i];
        p[i] = (jint) ((c & 0xFF000000u) | ((c >> 1) & 0x7F7F7F));
    }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
}

/* Traditional forms of the simplified characters the stand-in knows. */
static const jchar FT[][2] = {
    {0x4E2A, 0x500B}, {0x4E3A, 0x70BA}, {0x4EEC, 0x5011}, {0x4F60, 0x4F60}, {0x56FD, 0x570B},
    {0x5BF9, 0x5C0D}, {0x65F6, 0x6642}, {0x6765, 0x4F86}, {0x8BF4, 0x8AAA}, {0x8FD9, 0x9019},
    {0x8FC7, 0x904E}, {0x957F, 0x9577}, {0x95E8, 0x9580}, {0x95EE, 0x554F}, {0x5B66, 0x5B78},
    {0x53D1, 0x767C}, {0x7535, 0x96FB}, {0x8BDD, 0x8A71}, {0x4E66, 0x66F8}, {0x7231, 0x611B},
};

JNIEXPORT jstring FN(PlFindFT)(JNIEnv *env, jobject self, jstring in) {
    if (in == NULL) return NULL;
    int len = (*env)->GetStringLength(env, in);
    jchar buf[256];
    if (len > 256) len = 256;
    (*env)->GetStringRegion(env, in, 0, len, buf);
    for (int i = 0; i < len; i++) {
        for (unsigned k = 0; k < sizeof FT / sizeof FT[0]; k++) {
            if (buf[i] == FT[k][0]) { buf[i] = FT[k][1]; break; }
        }
    }
    return newString(env, buf, len);
}

/* Writes the symbol list, the user words and the phrases into the three files named. */
JNIEXPORT jboolean FN(PlSymCreateFile)(JNIEnv *env, jobject self, jobjectArray files) {
    int n = files ? (*env)->GetArrayLength(env, files) : 0;
    char w[WORD_LEN * 3 + 1];
    for (int k = 0; k < n && k < 3; k++) {
        char p[512];
        jstr(env, (jstring) (*env)->GetObjectArrayElement(env, files, k), p, sizeof p);
        FILE *f = fopen(p, "w");
        if (!f) return JNI_FALSE;
        for (int i = 0; i < wordCount; i++) {
            int take = k == 0 ? words[i].kind == K_SYM : (k == 1 ? words[i].user == 1 : words[i].user == 2);
            if (!take) continue;
            utf16ToUtf8(words[i].word, words[i].wlen, w, sizeof w);
            fprintf(f, "%s\t%s\n", words[i].code, w);
        }
        fclose(f);
    }
    return JNI_TRUE;
}
