/*
 * Stand-in for the native input engine behind com.baidu.input.PlumCore: a small word table, in-memory user words, phrase groups and cells; not the real engine.
 *
 * PlInit(n, names, keys, pi) takes its files from names[]:
 *   names[0] word table, UTF-8 lines "code<TAB>word<TAB>freq<TAB>kind" (kind py, en, wb, bh, sym);
 *            '#' starts a comment, "#!guid N", "#!ver N" and "#!name X" describe the table.
 *   names[1] user words, same line format, freq being the use count; read if present.
 *   names[2] phrase groups, "*<TAB>guid<TAB>flags<TAB>name" then "code<TAB>pos<TAB>text" lines.
 *   names[3] folder of installed cells, one "<id>.cell" file each (format at cell_parse).
 *   names[4] contacts, a "#labels<TAB>..." line then "name<TAB>value..." lines.
 * Files 1, 2 and 4 are written back by PlFlush, PlClean and PlClose when they changed. Fields in
 * files 2 and 4 escape tab, newline and backslash as \t, \n and \\.
 * Every answer is computed from the input and the tables. Callers hold a lock around each call,
 * so nothing here is thread-safe.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JF(name) JNICALL Java_com_baidu_input_PlumCore_##name

#define MAXK 64      /* input codes looked at */
#define MAXC 256     /* candidates kept by a search */
#define MAXW 64      /* chars of a word */
#define MAXSYL 16    /* syllables of a word */
#define MAXCELL 256  /* cell ids 1..255 */
#define NONE 99      /* no match */

enum { K_PY = 1, K_EN, K_WB, K_BH, K_SYM };
enum { S_SYS, S_USER, S_CELL, S_CONTACT };
enum { SET_NONE, SET_FIND, SET_ASSOC, SET_WORDS, SET_CELL };

/* ---- buffers, files, text ---- */

typedef struct { char *p; size_t n, cap; } Buf;

static void buf_put(Buf *b, const void *d, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        char *p;
        while (cap < b->n + n + 1)
            cap *= 2;
        if (!(p = realloc(b->p, cap)))
            return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void buf_str(Buf *b, const char *s) { buf_put(b, s, strlen(s)); }
static void buf_chr(Buf *b, char c) { buf_put(b, &c, 1); }

static void buf_int(Buf *b, long v)
{
    char t[24];
    snprintf(t, sizeof t, "%ld", v);
    buf_str(b, t);
}

/* Writes s with tab, newline, CR and backslash escaped. */
static void buf_esc(Buf *b, const char *s)
{
    for (; s && *s; s++) {
        if (*s == '\t')
            buf_str(b, "\\t");
        else if (*s == '\n')
            buf_str(b, "\\n");
        else if (*s == '\r')
            buf_str(b, "\\r");
        else if (*s == '\\')
            buf_str(b, "\\\\");
        else
            buf_chr(b, *s);
    }
}

static void unesc(char *s)
{
    char *d = s;
    for (; *s; s++) {
        if (*s == '\\' && s[1]) {
            s++;
            *d++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s == 'r' ? '\r' : *s;
        } else {
            *d++ = *s;
        }
    }
    *d = 0;
}

static char *dup(const char *s)
{
    size_t n = s ? strlen(s) : 0;
    char *r = malloc(n + 1);
    if (r) {
        if (n)
            memcpy(r, s, n);
        r[n] = 0;
    }
    return r;
}

static char *read_file(const char *path, size_t *len)
{
    FILE *f;
    char *p;
    long n;
    if (!path || !*path || !(f = fopen(path, "rb")))
        return NULL;
    if (fseek(f, 0, SEEK_END) || (n = ftell(f)) < 0 || fseek(f, 0, SEEK_SET)) {
        fclose(f);
        return NULL;
    }
    p = malloc((size_t)n + 1);
    if (p && fread(p, 1, (size_t)n, f) != (size_t)n) {
        free(p);
        p = NULL;
    }
    fclose(f);
    if (!p)
        return NULL;
    p[n] = 0;
    if (len)
        *len = (size_t)n;
    return p;
}

/* Writes through a temporary file, so a failed write keeps the old one. */
static int write_file(const char *path, const void *d, size_t n)
{
    char *tmp;
    FILE *f;
    int ok;
    if (!path || !*path || !(tmp = malloc(strlen(path) + 5)))
        return 0;
    sprintf(tmp, "%s.tmp", path);
    if (!(f = fopen(tmp, "wb"))) {
        free(tmp);
        return 0;
    }
    ok = fwrite(d, 1, n, f) == n;
    ok = fclose(f) == 0 && ok;
    if (ok && rename(tmp, path) != 0)
        ok = 0;
    if (!ok)
        remove(tmp);
    free(tmp);
    return ok;
}

/* UTF-8 to UTF-16; returns the number of units written. */
static int utf8_dec(const char *s, size_t n, jchar *out, int max)
{
    const unsigned char *p = (const unsigned char *)s, *e = p + n;
    int k = 0;
    while (p < e && k < max) {
        uint32_t c = *p++;
        int more = 0;
        if (c < 0x80)
            ;
        else if (c < 0xC0)
            c = 0xFFFD;
        else if (c < 0xE0) {
            c &= 0x1F;
            more = 1;
        } else if (c < 0xF0) {
            c &= 0x0F;
            more = 2;
        } else if (c < 0xF8) {
            c &= 0x07;
            more = 3;
        } else
            c = 0xFFFD;
        while (more-- > 0 && p < e && (*p & 0xC0) == 0x80)
            c = c << 6 | (*p++ & 0x3F);
        if (c >= 0x10000 && c < 0x110000) {
            if (k + 2 > max)
                break;
            c -= 0x10000;
            out[k++] = (jchar)(0xD800 | c >> 10);
            out[k++] = (jchar)(0xDC00 | (c & 0x3FF));
        } else {
            out[k++] = (jchar)(c < 0x110000 ? c : 0xFFFD);
        }
    }
    return k;
}

/* UTF-16 to UTF-8; out needs 3 * n + 1 bytes. Returns the byte count. */
static int utf8_enc(const jchar *u, int n, char *out)
{
    unsigned char *o = (unsigned char *)out;
    int i;
    for (i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
            *o++ = (unsigned char)(0xF0 | c >> 18);
            *o++ = (unsigned char)(0x80 | (c >> 12 & 0x3F));
            *o++ = (unsigned char)(0x80 | (c >> 6 & 0x3F));
            *o++ = (unsigned char)(0x80 | (c & 0x3F));
        } else if (c < 0x80) {
            *o++ = (unsigned char)c;
        } else if (c < 0x800) {
            *o++ = (unsigned char)(0xC0 | c >> 6);
            *o++ = (unsigned char)(0x80 | (c & 0x3F));
        } else {
            *o++ = (unsigned char)(0xE0 | c >> 12);
            *o++ = (unsigned char)(0x80 | (c >> 6 & 0x3F));
            *o++ = (unsigned char)(0x80 | (c & 0x3F));
        }
    }
    *o = 0;
    return (int)(o - (unsigned char *)out);
}

static void buf_u16(Buf *b, const jchar *u, int n)
{
    char *t = malloc((size_t)n * 3 + 1);
    if (t) {
        utf8_enc(u, n, t);
        buf_str(b, t);
        free(t);
    }
}

/* A text file as UTF-8: a UTF-16 byte order mark is converted, a UTF-8 one dropped. */
static char *read_text(const char *path)
{
    size_t n, i, m;
    unsigned char *p = (unsigned char *)read_file(path, &n);
    if (!p)
        return NULL;
    if (n >= 2 && ((p[0] == 0xFF && p[1] == 0xFE) || (p[0] == 0xFE && p[1] == 0xFF))) {
        int be = p[0] == 0xFE;
        jchar *u;
        char *s;
        m = (n - 2) / 2;
        u = malloc((m + 1) * sizeof(jchar));
        s = malloc(m * 3 + 1);
        if (!u || !s) {
            free(u);
            free(s);
            free(p);
            return NULL;
        }
        for (i = 0; i < m; i++)
            u[i] = be ? (jchar)(p[2 + 2 * i] << 8 | p[3 + 2 * i]) : (jchar)(p[2 + 2 * i] | p[3 + 2 * i] << 8);
        utf8_enc(u, (int)m, s);
        free(u);
        free(p);
        return s;
    }
    if (n >= 3 && p[0] == 0xEF && p[1] == 0xBB && p[2] == 0xBF)
        memmove(p, p + 3, n - 2);
    return (char *)p;
}

/* Cuts the next line off *pp (LF or CRLF); NULL at the end. */
static char *next_line(char **pp)
{
    char *s = *pp, *e;
    size_t l;
    if (!s || !*s)
        return NULL;
    e = strchr(s, '\n');
    if (e) {
        *e = 0;
        *pp = e + 1;
    } else {
        *pp = s + strlen(s);
    }
    l = strlen(s);
    if (l && s[l - 1] == '\r')
        s[l - 1] = 0;
    return s;
}

static int split_tab(char *s, char **f, int max)
{
    int n = 0;
    while (n < max) {
        f[n++] = s;
        if (!(s = strchr(s, '\t')))
            break;
        *s++ = 0;
    }
    return n;
}

static char *trim(char *s)
{
    size_t l;
    while (*s == ' ' || *s == '\t')
        s++;
    l = strlen(s);
    while (l && (s[l - 1] == ' ' || s[l - 1] == '\t'))
        s[--l] = 0;
    return s;
}

static int is_han(jchar c) { return (c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF); }

static int jeq(const jchar *a, int an, const jchar *b, int bn)
{
    return an == bn && (an == 0 || !memcmp(a, b, (size_t)an * sizeof(jchar)));
}

static jchar *jdup(const jchar *u, int n)
{
    jchar *r = malloc(((size_t)n + 1) * sizeof(jchar));
    if (r) {
        if (n)
            memcpy(r, u, (size_t)n * sizeof(jchar));
        r[n] = 0;
    }
    return r;
}

/* ---- pinyin syllables ---- */

static const char SYLS[] =
    "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu ca cai can "
    "cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu chua chuai "
    "chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de dei den "
    "deng di dia dian diao die ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang "
    "fei fen feng fo fou fu ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang "
    "gui gun guo ha hai han hang hao he hei hen heng hong hou hu hua huai huan huang hui hun huo "
    "ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka kai kan kang kao ke kei ken "
    "keng kong kou ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia lian "
    "liang liao lie lin ling liu lo long lou lu luan lue lun luo lv lve ma mai man mang mao me mei "
    "men meng mi mian miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen neng ni nian "
    "niang niao nie nin ning niu nong nou nu nuan nue nun nuo nv nve o ou pa pai pan pang pao pei "
    "pen peng pi pian piao pie pin ping po pou pu qi qia qian qiang qiao qie qin qing qiong qiu qu "
    "quan que qun ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo sa sai san sang sao "
    "se sen seng sha shai shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang "
    "shui shun shuo si song sou su suan sui sun suo ta tai tan tang tao te tei teng ti tian tiao "
    "tie ting tong tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu xi xia xian xiang "
    "xiao xie xin xing xiong xiu xu xuan xue xun ya yan yang yao ye yi yin ying yo yong you yu "
    "yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhei zhen "
    "zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun "
    "zuo";

#define NSYL 440
static char syl[NSYL][7];
static int syl_w[NSYL]; /* weight from the table's single characters */
static int nsyl;

static int cmp_syl(const void *a, const void *b) { return strcmp(a, b); }

static void syl_init(void)
{
    const char *p = SYLS;
    if (nsyl)
        return;
    while (*p) {
        int l = 0;
        while (*p == ' ')
            p++;
        while (p[l] && p[l] != ' ')
            l++;
        if (l && l < 7 && nsyl < NSYL) {
            memcpy(syl[nsyl], p, (size_t)l);
            syl[nsyl++][l] = 0;
        }
        p += l;
    }
    qsort(syl, (size_t)nsyl, sizeof syl[0], cmp_syl);
}

/* First syllable not sorting before s[0..n) when cut to n letters. */
static int syl_lower(const char *s, int n)
{
    int lo = 0, hi = nsyl;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (strncmp(syl[mid], s, (size_t)n) < 0)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo;
}

static int syl_find(const char *s, int n)
{
    int i;
    if (n < 1 || n > 6)
        return -1;
    i = syl_lower(s, n);
    return i < nsyl && !strncmp(syl[i], s, (size_t)n) && !syl[i][n] ? i : -1;
}

/* Splits letters s[0..n) into syllables, longest first where the count ties; returns the count. */
static int seg_letters(const char *s, int n, unsigned char *start, int max)
{
    int cost[130], step[130], i, l, k = 0;
    if (n > 128)
        n = 128;
    cost[n] = 0;
    for (i = n - 1; i >= 0; i--) {
        cost[i] = 1 << 20;
        step[i] = 1;
        for (l = n - i < 6 ? n - i : 6; l >= 1; l--) {
            int c = syl_find(s + i, l) >= 0 ? 1 : 100;
            if (c == 100 && l > 1)
                continue;
            if (cost[i + l] + c < cost[i]) {
                cost[i] = cost[i + l] + c;
                step[i] = l;
            }
        }
    }
    for (i = 0; i < n && k < max; i += step[i])
        start[k++] = (unsigned char)i;
    return k;
}

static uint32_t bit(int c) { return c >= 'a' && c <= 'z' ? 1u << (c - 'a') : 0; }

/* ---- words ---- */

typedef struct {
    char *code;     /* letters (py without apostrophes), digits for bh, list name for sym */
    jchar *word;
    int wlen;
    int freq;       /* table frequency; use count for user words */
    int boost;      /* uses of a table word learned by the user */
    unsigned char kind, src, nsyl, dead;
    unsigned char syl[MAXSYL + 1]; /* syllable starts in code, syl[nsyl] = its length */
} Entry;

typedef struct { Entry *v; int n, cap; } Vec;

typedef struct {
    int id, guid, ver[3], inner, inner_from, type, enabled;
    char *name, *author, *info, *keywords;
    Vec words;
} Cell;

static struct {
    char *names[5];
    Vec sys, user, contact, usym;
    int sys_guid, sys_ver;
    char *sys_name;
    int user_dirty, phrase_dirty, contact_dirty;
    unsigned char stat[13];
    unsigned char mohu[11];
    uint32_t keymap[128];
    char *sp_path;
    int sp_on;
    char last[MAXK + 1];   /* input of the last search, for PlGetShow and PlGetHotLetter */
    int last_type, last_pos;
} g = {
    /* defaults until PlSetStat: word learning, sentences, stroke cut, phrases at 3 */
    .stat = { 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 3, 0 },
};

static Cell *cells[MAXCELL];

static void entry_free(Entry *e)
{
    free(e->code);
    free(e->word);
    e->code = NULL;
    e->word = NULL;
}

static void vec_push(Vec *a, const Entry *e)
{
    if (a->n == a->cap) {
        int cap = a->cap ? a->cap * 2 : 64;
        Entry *v = realloc(a->v, (size_t)cap * sizeof(Entry));
        if (!v)
            return;
        a->v = v;
        a->cap = cap;
    }
    a->v[a->n++] = *e;
}

static void vec_free(Vec *a)
{
    int i;
    for (i = 0; i < a->n; i++)
        entry_free(&a->v[i]);
    free(a->v);
    memset(a, 0, sizeof *a);
}

/* Fills e; py codes lose their apostrophes, which fix syllable starts where given. */
static int entry_set(Entry *e, const char *code, const jchar *w, int wl, int freq, int kind, int src)
{
    char c[130];
    int n = 0, i;
    memset(e, 0, sizeof *e);
    if (!code || !w || wl <= 0 || wl > MAXW)
        return 0;
    if (kind == K_PY) {
        const char *p = code;
        while (*p && e->nsyl < MAXSYL) {
            int m = 0, k;
            unsigned char st[MAXSYL];
            char chunk[130];
            while (*p == '\'' || *p == ' ')
                p++;
            while (*p && *p != '\'' && *p != ' ' && n + m < 128) {
                if (*p >= 'a' && *p <= 'z')
                    chunk[m++] = *p;
                else if (*p >= 'A' && *p <= 'Z')
                    chunk[m++] = (char)(*p + 32);
                p++;
            }
            if (!m)
                continue;
            k = seg_letters(chunk, m, st, MAXSYL - e->nsyl);
            for (i = 0; i < k; i++)
                e->syl[e->nsyl++] = (unsigned char)(n + st[i]);
            memcpy(c + n, chunk, (size_t)m);
            n += m;
            if (n >= 128)
                break;
        }
        if (!n || !e->nsyl)
            return 0;
        e->syl[e->nsyl] = (unsigned char)n;
        c[n] = 0;
    } else {
        for (; *code && n < 128; code++)
            c[n++] = kind == K_SYM || *code < 'A' || *code > 'Z' ? *code : (char)(*code + 32);
        c[n] = 0;
        if (!n)
            return 0;
    }
    e->code = dup(c);
    e->word = jdup(w, wl);
    if (!e->code || !e->word) {
        entry_free(e);
        return 0;
    }
    e->wlen = wl;
    e->freq = freq;
    e->kind = (unsigned char)kind;
    e->src = (unsigned char)src;
    return 1;
}

static int add_word(Vec *v, const char *code, const char *word, int freq, int kind, int src)
{
    jchar w[MAXW];
    int n = utf8_dec(word, strlen(word), w, MAXW);
    Entry e;
    if (kind == K_SYM) {
        /* a symbol entry may list several symbols split by spaces */
        int i = 0, k = 0, j;
        while (i < n) {
            while (i < n && w[i] == ' ')
                i++;
            for (j = i; j < n && w[j] != ' '; j++)
                ;
            if (j > i && entry_set(&e, code, w + i, j - i, freq, kind, src)) {
                vec_push(v, &e);
                k++;
            }
            i = j;
        }
        return k;
    }
    if (!entry_set(&e, code, w, n, freq, kind, src))
        return 0;
    vec_push(v, &e);
    return 1;
}

static int kind_of(const char *s)
{
    if (!strcmp(s, "py"))
        return K_PY;
    if (!strcmp(s, "en"))
        return K_EN;
    if (!strcmp(s, "wb"))
        return K_WB;
    if (!strcmp(s, "bh"))
        return K_BH;
    if (!strcmp(s, "sym"))
        return K_SYM;
    return 0;
}

static const char *kind_name(int k)
{
    static const char *n[] = { "", "py", "en", "wb", "bh", "sym" };
    return k > 0 && k <= K_SYM ? n[k] : "";
}

/* An ASCII word is English, anything else pinyin. */
static int guess_kind(const char *word)
{
    for (; *word; word++)
        if ((unsigned char)*word >= 0x80)
            return K_PY;
    return K_EN;
}

static void load_table(const char *path)
{
    char *text = read_text(path), *p = text, *line, *f[4];
    while ((line = next_line(&p))) {
        int nf, kind;
        if (line[0] == '#') {
            if (line[1] == '!') {
                char *key = line + 2, *val = key;
                while (*val && *val != ' ' && *val != '\t')
                    val++;
                if (*val)
                    *val++ = 0;
                val = trim(val);
                if (!strcmp(key, "guid"))
                    g.sys_guid = atoi(val);
                else if (!strcmp(key, "ver"))
                    g.sys_ver = atoi(val);
                else if (!strcmp(key, "name")) {
                    free(g.sys_name);
                    g.sys_name = dup(val);
                }
            }
            continue;
        }
        nf = split_tab(line, f, 4);
        if (nf < 2 || !*f[0] || !*f[1])
            continue;
        kind = nf >= 4 ? kind_of(trim(f[3])) : guess_kind(f[1]);
        if (kind)
            add_word(&g.sys, f[0], f[1], nf >= 3 ? atoi(f[2]) : 0, kind, S_SYS);
    }
    free(text);
}

/* Rank of a word among candidates. */
static int ef(const Entry *e)
{
    int v;
    switch (e->src) {
    case S_USER:
        v = 500 + 100 * e->freq;
        break;
    case S_CONTACT:
        v = 400;
        break;
    default:
        v = e->freq + 100 * e->boost;
    }
    return v > 99999 ? 99999 : v;
}

/* Walks every live word of a kind (0 = all): table, user words, contacts, enabled cells. */
typedef struct { int vi, i; } It;

static const Entry *it_next(It *it, int kind)
{
    for (;;) {
        Vec *v = NULL;
        if (it->vi == 0)
            v = &g.sys;
        else if (it->vi == 1)
            v = &g.user;
        else if (it->vi == 2)
            v = &g.contact;
        else if (it->vi < 3 + MAXCELL) {
            Cell *c = cells[it->vi - 3];
            v = c && c->enabled ? &c->words : NULL;
        } else
            return NULL;
        while (v && it->i < v->n) {
            const Entry *e = &v->v[it->i++];
            if (!e->dead && (!kind || e->kind == kind))
                return e;
        }
        it->vi++;
        it->i = 0;
    }
}

static Entry *vec_find(Vec *v, int kind, const jchar *w, int n)
{
    int i;
    for (i = 0; i < v->n; i++) {
        Entry *e = &v->v[i];
        if (!e->dead && e->kind == kind && jeq(e->word, e->wlen, w, n))
            return e;
    }
    return NULL;
}

static Entry *vec_find_code(Vec *v, int kind, const char *code)
{
    int i;
    for (i = 0; i < v->n; i++)
        if (!v->v[i].dead && v->v[i].kind == kind && !strcmp(v->v[i].code, code))
            return &v->v[i];
    return NULL;
}

/* The most frequent pinyin of one character from the table or a cell. */
static const Entry *char_py(jchar c)
{
    It it = { 0, 0 };
    const Entry *e, *best = NULL;
    while ((e = it_next(&it, K_PY)))
        if ((e->src == S_SYS || e->src == S_CELL) && e->wlen == 1 && e->word[0] == c &&
            (!best || e->freq > best->freq))
            best = e;
    return best;
}

/* Pinyin of a word from its characters, syllables joined by '. */
static int derive_code(const jchar *w, int n, char *out, size_t max)
{
    size_t o = 0;
    int i;
    out[0] = 0;
    for (i = 0; i < n; i++) {
        const Entry *e = char_py(w[i]);
        size_t l;
        if (!e)
            return 0;
        l = strlen(e->code);
        if (o + l + 2 > max)
            return 0;
        if (i)
            out[o++] = '\'';
        memcpy(out + o, e->code, l);
        o += l;
        out[o] = 0;
    }
    return n > 0;
}

/* English code: the word lower-cased without spaces. */
static int en_code(const jchar *w, int n, char *out, size_t max)
{
    size_t o = 0;
    int i, letters = 0;
    for (i = 0; i < n; i++) {
        jchar c = w[i];
        if (c == ' ')
            continue;
        if (c >= 'A' && c <= 'Z')
            c = (jchar)(c + 32);
        if (c >= 'a' && c <= 'z')
            letters++;
        else if (c != '\'' && c != '-')
            return 0;
        if (o + 2 > max)
            return 0;
        out[o++] = (char)c;
    }
    out[o] = 0;
    return letters;
}

static void syl_weights(void)
{
    int i, k;
    memset(syl_w, 0, sizeof syl_w);
    for (i = 0; i < g.sys.n; i++) {
        const Entry *e = &g.sys.v[i];
        if (e->kind == K_PY && e->wlen == 1 && (k = syl_find(e->code, (int)strlen(e->code))) >= 0)
            syl_w[k] += e->freq;
    }
}

/* ---- user words ---- */

static Entry *user_add(const char *code, const jchar *w, int n, int uses, int kind)
{
    Entry e;
    if (!entry_set(&e, code, w, n, uses, kind, S_USER))
        return NULL;
    vec_push(&g.user, &e);
    g.user_dirty = 1;
    return &g.user.v[g.user.n - 1];
}

/* Learns a Chinese word of 1-8 characters; add is the use count to add. */
static int learn_py(const jchar *w, int n, int add)
{
    Entry *e;
    char code[8 * 7 + 8];
    int i;
    if (n < 1 || n > 8)
        return 0;
    for (i = 0; i < n; i++)
        if (!is_han(w[i]))
            return 0;
    if ((e = vec_find(&g.sys, K_PY, w, n))) {
        e->boost += add;
        g.user_dirty = 1;
        return 1;
    }
    if ((e = vec_find(&g.user, K_PY, w, n))) {
        e->freq += add;
        g.user_dirty = 1;
        return 1;
    }
    if (n < 2 || !derive_code(w, n, code, sizeof code))
        return 0;
    return user_add(code, w, n, add, K_PY) != NULL;
}

static int learn_en(const jchar *w0, int n, int add)
{
    char code[64];
    Entry *e;
    const jchar *w = w0;
    while (n > 0 && *w == ' ') {
        w++;
        n--;
    }
    while (n > 0 && w[n - 1] == ' ')
        n--;
    if (n < 1 || n > 32 || en_code(w, n, code, sizeof code) < 2)
        return 0;
    if ((e = vec_find_code(&g.sys, K_EN, code))) {
        e->boost += add;
        g.user_dirty = 1;
        return 1;
    }
    if ((e = vec_find_code(&g.user, K_EN, code))) {
        e->freq += add;
        g.user_dirty = 1;
        return 1;
    }
    return user_add(code, w, n, add, K_EN) != NULL;
}

/* Merges a word read from a file: known words keep the larger count. */
static int merge_word(const char *code, const jchar *w, int n, int uses, int kind)
{
    char c[8 * 7 + 8];
    Entry *e;
    if (uses < 1)
        uses = 1;
    if (kind == K_EN) {
        if (en_code(w, n, c, sizeof c) < 1)
            return 0;
        if ((e = vec_find_code(&g.sys, K_EN, c)) || (e = vec_find_code(&g.user, K_EN, c))) {
            int *slot = e->src == S_SYS ? &e->boost : &e->freq;
            if (uses > *slot)
                *slot = uses;
            g.user_dirty = 1;
            return 1;
        }
        return user_add(c, w, n, uses, K_EN) != NULL;
    }
    if (kind != K_PY || n > 8)
        return 0;
    if ((e = vec_find(&g.sys, K_PY, w, n)) || (e = vec_find(&g.user, K_PY, w, n))) {
        int *slot = e->src == S_SYS ? &e->boost : &e->freq;
        if (uses > *slot)
            *slot = uses;
        g.user_dirty = 1;
        return 1;
    }
    if (!code || !*code) {
        if (!derive_code(w, n, c, sizeof c))
            return 0;
        code = c;
    }
    return user_add(code, w, n, uses, K_PY) != NULL;
}

/* One word line; py codes get ' between syllables. */
static void buf_entry(Buf *b, const Entry *e, int count, const char *eol)
{
    int i;
    if (e->kind == K_PY) {
        for (i = 0; i < e->nsyl; i++) {
            if (i)
                buf_chr(b, '\'');
            buf_put(b, e->code + e->syl[i], (size_t)(e->syl[i + 1] - e->syl[i]));
        }
    } else {
        buf_str(b, e->code);
    }
    buf_chr(b, '\t');
    buf_u16(b, e->word, e->wlen);
    buf_chr(b, '\t');
    buf_int(b, count);
    buf_chr(b, '\t');
    buf_str(b, kind_name(e->kind));
    buf_str(b, eol);
}

/* User words and learned table words, kind 0 = both py and en; returns the count. */
static int user_lines(Buf *b, int kind, const char *eol)
{
    int i, k = 0;
    for (i = 0; i < g.user.n; i++) {
        const Entry *e = &g.user.v[i];
        if (!e->dead && (e->kind == K_PY || e->kind == K_EN) && (!kind || e->kind == kind)) {
            buf_entry(b, e, e->freq, eol);
            k++;
        }
    }
    for (i = 0; i < g.sys.n; i++) {
        const Entry *e = &g.sys.v[i];
        if (e->boost > 0 && (e->kind == K_PY || e->kind == K_EN) && (!kind || e->kind == kind)) {
            buf_entry(b, e, e->boost, eol);
            k++;
        }
    }
    return k;
}

static void save_user(void)
{
    Buf b = { 0 };
    if (!g.user_dirty || !g.names[1])
        return;
    buf_str(&b, "# user words: code<TAB>word<TAB>uses<TAB>kind\n");
    user_lines(&b, 0, "\n");
    if (write_file(g.names[1], b.p, b.n))
        g.user_dirty = 0;
    free(b.p);
}

/* Reads word lines ("word", "code<TAB>word", ... up to kind) and merges them; returns the count. */
static int merge_lines(char *text, int defkind)
{
    char *p = text, *line, *f[4];
    int k = 0;
    while ((line = next_line(&p))) {
        jchar w[MAXW];
        int nf, n, kind;
        const char *code = NULL, *word;
        if (!*line || line[0] == '#')
            continue;
        nf = split_tab(line, f, 4);
        if (nf == 1) {
            word = trim(f[0]);
        } else {
            code = trim(f[0]);
            word = f[1];
        }
        if (!*word)
            continue;
        kind = nf >= 4 ? kind_of(trim(f[3])) : defkind ? defkind : guess_kind(word);
        n = utf8_dec(word, strlen(word), w, MAXW);
        k += merge_word(code, w, n, nf >= 3 ? atoi(f[2]) : 1, kind);
    }
    return k;
}

static void load_user(void)
{
    char *text = read_text(g.names[1]);
    if (text) {
        merge_lines(text, 0);
        free(text);
    }
    g.user_dirty = 0;
}

/* Writes UTF-8 text as UTF-16LE with a byte order mark. */
static int write_utf16(const char *path, const char *s)
{
    size_t n = strlen(s), i;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    unsigned char *o = malloc(n * 2 + 2);
    int m, ok = 0;
    if (u && o) {
        m = utf8_dec(s, n, u, (int)n + 1);
        o[0] = 0xFF;
        o[1] = 0xFE;
        for (i = 0; i < (size_t)m; i++) {
            o[2 + 2 * i] = (unsigned char)(u[i] & 0xFF);
            o[3 + 2 * i] = (unsigned char)(u[i] >> 8);
        }
        ok = write_file(path, o, 2 + 2 * (size_t)m);
    }
    free(u);
    free(o);
    return ok;
}

/* ---- cells ---- */

static void cell_free(Cell *c)
{
    if (!c)
        return;
    free(c->name);
    free(c->author);
    free(c->info);
    free(c->keywords);
    vec_free(&c->words);
    free(c);
}

static int cell_count(const Cell *c)
{
    int i, k = 0;
    for (i = 0; i < c->words.n; i++)
        k += !c->words.v[i].dead;
    return k;
}

/*
 * Cell text: header lines "#name X", "#ver 1.2.3", "#guid N", "#inner N", "#from N", "#type N",
 * "#author X", "#info X", "#keywords X" (a tab or space after the key), then word lines
 * "code<TAB>word[<TAB>freq[<TAB>kind]]". Other lines are skipped, so a first line carrying a
 * download magic is fine. Installed copies add "#id N" and "#enabled 0|1".
 */
static Cell *cell_parse(char *text)
{
    Cell *c = calloc(1, sizeof *c);
    char *p = text, *line, *f[4];
    if (!c)
        return NULL;
    c->enabled = 1;
    while ((line = next_line(&p))) {
        if (line[0] == '#') {
            char *key = line + 1, *val = key;
            while (*val && *val != ' ' && *val != '\t')
                val++;
            if (*val)
                *val++ = 0;
            val = trim(val);
            if (!strcmp(key, "name")) {
                free(c->name);
                c->name = dup(val);
            } else if (!strcmp(key, "author")) {
                free(c->author);
                c->author = dup(val);
            } else if (!strcmp(key, "info")) {
                free(c->info);
                c->info = dup(val);
            } else if (!strcmp(key, "keywords")) {
                free(c->keywords);
                c->keywords = dup(val);
            } else if (!strcmp(key, "ver"))
                sscanf(val, "%d.%d.%d", &c->ver[0], &c->ver[1], &c->ver[2]);
            else if (!strcmp(key, "guid"))
                c->guid = atoi(val);
            else if (!strcmp(key, "inner"))
                c->inner = atoi(val);
            else if (!strcmp(key, "from"))
                c->inner_from = atoi(val);
            else if (!strcmp(key, "type"))
                c->type = atoi(val);
            else if (!strcmp(key, "id"))
                c->id = atoi(val);
            else if (!strcmp(key, "enabled"))
                c->enabled = atoi(val) != 0;
            continue;
        }
        if (!strchr(line, '\t'))
            continue;
        {
            int nf = split_tab(line, f, 4), kind;
            char *word = f[1];
            if (nf < 2 || !*trim(f[0]) || !*word)
                continue;
            kind = nf >= 4 ? kind_of(trim(f[3])) : guess_kind(word);
            if (kind == K_PY || kind == K_EN)
                add_word(&c->words, trim(f[0]), word, nf >= 3 ? atoi(f[2]) : 300, kind, S_CELL);
        }
    }
    if (!c->words.n) {
        cell_free(c);
        return NULL;
    }
    if (!c->name)
        c->name = dup("");
    return c;
}

static char *cell_path(int id)
{
    const char *dir = g.names[3];
    char *p;
    if (!dir || !*dir || !(p = malloc(strlen(dir) + 20)))
        return NULL;
    sprintf(p, "%s%s%d.cell", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", id);
    return p;
}

static void buf_head(Buf *b, const char *key, const char *val)
{
    buf_chr(b, '#');
    buf_str(b, key);
    buf_chr(b, '\t');
    buf_str(b, val ? val : "");
    buf_chr(b, '\n');
}

static void cell_save(const Cell *c)
{
    Buf b = { 0 };
    char t[64], *path = cell_path(c->id);
    int i;
    if (!path)
        return;
    buf_head(&b, "name", c->name);
    buf_head(&b, "author", c->author);
    buf_head(&b, "info", c->info);
    buf_head(&b, "keywords", c->keywords);
    snprintf(t, sizeof t, "%d.%d.%d", c->ver[0], c->ver[1], c->ver[2]);
    buf_head(&b, "ver", t);
    snprintf(t, sizeof t, "%d", c->guid);
    buf_head(&b, "guid", t);
    snprintf(t, sizeof t, "%d", c->inner);
    buf_head(&b, "inner", t);
    snprintf(t, sizeof t, "%d", c->inner_from);
    buf_head(&b, "from", t);
    snprintf(t, sizeof t, "%d", c->type);
    buf_head(&b, "type", t);
    snprintf(t, sizeof t, "%d", c->id);
    buf_head(&b, "id", t);
    buf_head(&b, "enabled", c->enabled ? "1" : "0");
    for (i = 0; i < c->words.n; i++)
        if (!c->words.v[i].dead)
            buf_entry(&b, &c->words.v[i], c->words.v[i].freq, "\n");
    write_file(path, b.p, b.n);
    free(b.p);
    free(path);
}

static void cells_load(void)
{
    DIR *d;
    struct dirent *de;
    if (!g.names[3] || !(d = opendir(g.names[3])))
        return;
    while ((de = readdir(d))) {
        size_t l = strlen(de->d_name);
        char *path, *text;
        Cell *c;
        if (l < 6 || strcmp(de->d_name + l - 5, ".cell"))
            continue;
        if (!(path = malloc(strlen(g.names[3]) + l + 2)))
            break;
        sprintf(path, "%s/%s", g.names[3], de->d_name);
        text = read_text(path);
        free(path);
        if (!text)
            continue;
        c = cell_parse(text);
        free(text);
        if (!c)
            continue;
        if (c->id <= 0 || c->id >= MAXCELL || cells[c->id])
            c->id = atoi(de->d_name);
        if (c->id <= 0 || c->id >= MAXCELL || cells[c->id]) {
            cell_free(c);
            continue;
        }
        cells[c->id] = c;
    }
    closedir(d);
}

/* ---- phrase groups ---- */

typedef struct { int guid, flags; char *name; } Group;
typedef struct { int guid, gid, pos; char *code, *text; } Phrase;

static struct {
    Group *g;
    int ng, capg;
    Phrase *p;
    int np, capp;
    int sel, next_gid, next_pid;
} ph;

static void ph_clear(void)
{
    int i;
    for (i = 0; i < ph.ng; i++)
        free(ph.g[i].name);
    for (i = 0; i < ph.np; i++) {
        free(ph.p[i].code);
        free(ph.p[i].text);
    }
    free(ph.g);
    free(ph.p);
    memset(&ph, 0, sizeof ph);
}

static int group_idx(int guid)
{
    int i;
    for (i = 0; i < ph.ng; i++)
        if (ph.g[i].guid == guid)
            return i;
    return -1;
}

static int group_named(const char *name)
{
    int i;
    for (i = 0; i < ph.ng; i++)
        if (!strcmp(ph.g[i].name, name))
            return i;
    return -1;
}

static int group_add(const char *name, int flags, int guid)
{
    if (guid <= 0 || group_idx(guid) >= 0)
        guid = ph.next_gid + 1;
    if (ph.ng == ph.capg) {
        int cap = ph.capg ? ph.capg * 2 : 8;
        Group *v = realloc(ph.g, (size_t)cap * sizeof(Group));
        if (!v)
            return -1;
        ph.g = v;
        ph.capg = cap;
    }
    ph.g[ph.ng].guid = guid;
    ph.g[ph.ng].flags = flags;
    ph.g[ph.ng].name = dup(name);
    if (guid > ph.next_gid)
        ph.next_gid = guid;
    return ph.ng++;
}

static int phrase_idx(int guid)
{
    int i;
    for (i = 0; i < ph.np; i++)
        if (ph.p[i].guid == guid)
            return i;
    return -1;
}

static int phrase_same(int gid, const char *code, const char *text, int skip)
{
    int i;
    for (i = 0; i < ph.np; i++)
        if (i != skip && ph.p[i].gid == gid && !strcmp(ph.p[i].code, code) && !strcmp(ph.p[i].text, text))
            return i;
    return -1;
}

/* Adds a phrase; returns its guid, -2 for a duplicate, -1 on bad input. */
static int phrase_add(int gid, const char *code, const char *text, int pos)
{
    Phrase *q;
    if (!*code || !*text || group_idx(gid) < 0)
        return -1;
    if (phrase_same(gid, code, text, -1) >= 0)
        return -2;
    if (ph.np == ph.capp) {
        int cap = ph.capp ? ph.capp * 2 : 32;
        Phrase *v = realloc(ph.p, (size_t)cap * sizeof(Phrase));
        if (!v)
            return -1;
        ph.p = v;
        ph.capp = cap;
    }
    q = &ph.p[ph.np++];
    q->guid = ++ph.next_pid;
    q->gid = gid;
    q->pos = pos;
    q->code = dup(code);
    q->text = dup(text);
    return q->guid;
}

static void phrase_del(int i)
{
    free(ph.p[i].code);
    free(ph.p[i].text);
    memmove(&ph.p[i], &ph.p[i + 1], (size_t)(ph.np - i - 1) * sizeof(Phrase));
    ph.np--;
}

/* Phrase codes are lower-case letters and digits. */
static void phrase_code(char *s)
{
    char *d = s, *p;
    for (p = s; *p; p++) {
        char c = *p >= 'A' && *p <= 'Z' ? (char)(*p + 32) : *p;
        if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            *d++ = c;
    }
    *d = 0;
}

/*
 * Reads phrase text: "*<TAB>guid<TAB>flags<TAB>name" (or "*<TAB>name") opens a group; phrases are
 * "code<TAB>pos<TAB>text", "code<TAB>text" or "code=text". With merge, groups are matched by name
 * and get new guids. Returns the phrases added.
 */
static int ph_parse(char *text, int merge)
{
    char *p = text, *line, *f[4];
    int cur = -1, k = 0;
    while ((line = next_line(&p))) {
        char *code, *body;
        int pos = 0, nf;
        if (!*line || line[0] == '#')
            continue;
        if (line[0] == '*' && (line[1] == '\t' || !line[1])) {
            int guid = 0, flags = 1, i;
            char *name;
            nf = split_tab(line, f, 4);
            if (nf >= 4) {
                guid = atoi(f[1]);
                flags = atoi(f[2]);
                name = f[3];
            } else {
                name = nf >= 2 ? f[nf - 1] : "";
            }
            unesc(name);
            i = group_named(name);
            if (i < 0)
                i = group_add(name, flags, merge ? 0 : guid);
            cur = i >= 0 ? ph.g[i].guid : -1;
            continue;
        }
        if (strchr(line, '\t')) {
            nf = split_tab(line, f, 3);
            code = f[0];
            if (nf == 3) {
                pos = atoi(f[1]);
                body = f[2];
            } else {
                body = f[1];
            }
        } else if ((body = strchr(line, '='))) {
            *body++ = 0;
            code = line;
        } else {
            continue;
        }
        phrase_code(code);
        unesc(body);
        if (cur < 0 || group_idx(cur) < 0) {
            int i = ph.ng ? 0 : group_add("Default", 1, 1);
            if (i < 0)
                continue;
            cur = ph.g[i].guid;
        }
        if (phrase_add(cur, code, body, pos) > 0)
            k++;
    }
    return k;
}

static void ph_text(Buf *b, int gid)
{
    int i, j;
    buf_str(b, "# phrase groups: *<TAB>guid<TAB>flags<TAB>name, then code<TAB>pos<TAB>text\n");
    for (i = 0; i < ph.ng; i++) {
        if (gid && ph.g[i].guid != gid)
            continue;
        buf_str(b, "*\t");
        buf_int(b, ph.g[i].guid);
        buf_chr(b, '\t');
        buf_int(b, ph.g[i].flags);
        buf_chr(b, '\t');
        buf_esc(b, ph.g[i].name);
        buf_chr(b, '\n');
        for (j = 0; j < ph.np; j++) {
            if (ph.p[j].gid != ph.g[i].guid)
                continue;
            buf_str(b, ph.p[j].code);
            buf_chr(b, '\t');
            buf_int(b, ph.p[j].pos);
            buf_chr(b, '\t');
            buf_esc(b, ph.p[j].text);
            buf_chr(b, '\n');
        }
    }
}

static void ph_save(void)
{
    Buf b = { 0 };
    if (!g.phrase_dirty || !g.names[2])
        return;
    ph_text(&b, 0);
    if (write_file(g.names[2], b.p, b.n))
        g.phrase_dirty = 0;
    free(b.p);
}

/* Loads the phrase file; without one there is a single enabled group with guid 1. */
static void ph_load(void)
{
    char *text = read_text(g.names[2]);
    ph_clear();
    g.phrase_dirty = 0;
    if (text) {
        ph_parse(text, 0);
        free(text);
    } else {
        group_add("Default", 1, 1);
        g.phrase_dirty = 1;
    }
}

/* ---- contacts ---- */

typedef struct { char *name; char **vals; } Rec;

static struct {
    char **labels;
    int nl;
    Rec *r;
    int n, cap;
} ct;

static void ct_clear(void)
{
    int i, j;
    for (i = 0; i < ct.n; i++) {
        for (j = 0; j < ct.nl; j++)
            free(ct.r[i].vals[j]);
        free(ct.r[i].vals);
        free(ct.r[i].name);
    }
    for (j = 0; j < ct.nl; j++)
        free(ct.labels[j]);
    free(ct.labels);
    free(ct.r);
    memset(&ct, 0, sizeof ct);
}

static void ct_labels(char **labels, int n)
{
    int i;
    ct_clear();
    if (n > 16)
        n = 16;
    ct.labels = calloc((size_t)(n > 0 ? n : 1), sizeof(char *));
    if (!ct.labels)
        return;
    for (i = 0; i < n; i++)
        ct.labels[i] = dup(labels[i]);
    ct.nl = n;
}

static void ct_add(const char *name, char **vals, int n)
{
    Rec *r;
    int i;
    if (ct.n == ct.cap) {
        int cap = ct.cap ? ct.cap * 2 : 32;
        Rec *v = realloc(ct.r, (size_t)cap * sizeof(Rec));
        if (!v)
            return;
        ct.r = v;
        ct.cap = cap;
    }
    r = &ct.r[ct.n];
    r->name = dup(name);
    r->vals = calloc((size_t)(ct.nl > 0 ? ct.nl : 1), sizeof(char *));
    if (!r->vals) {
        free(r->name);
        return;
    }
    for (i = 0; i < ct.nl; i++)
        r->vals[i] = dup(i < n ? vals[i] : "");
    ct.n++;
}

/* Contact names become words: Chinese names by their pinyin, Latin names as English. */
static void ct_words(void)
{
    int i;
    vec_free(&g.contact);
    for (i = 0; i < ct.n; i++) {
        jchar w[MAXW];
        char code[64];
        int n = utf8_dec(ct.r[i].name, strlen(ct.r[i].name), w, MAXW), j, han = n > 0;
        Entry e;
        for (j = 0; j < n; j++)
            han = han && is_han(w[j]);
        if (han && n <= 8 && derive_code(w, n, code, sizeof code)) {
            if (entry_set(&e, code, w, n, 0, K_PY, S_CONTACT))
                vec_push(&g.contact, &e);
        } else if (!han && en_code(w, n, code, sizeof code) >= 2) {
            if (entry_set(&e, code, w, n, 0, K_EN, S_CONTACT))
                vec_push(&g.contact, &e);
        }
    }
}

static void ct_save(void)
{
    Buf b = { 0 };
    int i, j;
    if (!g.contact_dirty || !g.names[4])
        return;
    buf_str(&b, "#labels");
    for (j = 0; j < ct.nl; j++) {
        buf_chr(&b, '\t');
        buf_esc(&b, ct.labels[j]);
    }
    buf_chr(&b, '\n');
    for (i = 0; i < ct.n; i++) {
        buf_esc(&b, ct.r[i].name);
        for (j = 0; j < ct.nl; j++) {
            buf_chr(&b, '\t');
            buf_esc(&b, ct.r[i].vals[j]);
        }
        buf_chr(&b, '\n');
    }
    if (write_file(g.names[4], b.p, b.n))
        g.contact_dirty = 0;
    free(b.p);
}

static void ct_load(void)
{
    char *text = read_text(g.names[4]), *p = text, *line, *f[17];
    int nf, i;
    ct_clear();
    while (text && (line = next_line(&p))) {
        nf = split_tab(line, f, 17);
        for (i = 0; i < nf; i++)
            unesc(f[i]);
        if (!strcmp(f[0], "#labels"))
            ct_labels(f + 1, nf - 1);
        else if (*f[0] && f[0][0] != '#')
            ct_add(f[0], f + 1, nf - 1);
    }
    free(text);
    ct_words();
    g.contact_dirty = 0;
}

/* ---- candidates ---- */

typedef struct {
    jchar *text, *full; /* full: the whole word behind an association */
    int len, flen, type, used, src, ref;
} Cand;

static Cand *cs;
static int ncs, capcs, cs_kind, cs_cell;

static void cs_clear(void)
{
    int i;
    for (i = 0; i < ncs; i++) {
        free(cs[i].text);
        free(cs[i].full);
    }
    ncs = 0;
    cs_kind = SET_NONE;
    cs_cell = 0;
}

static int cs_find(const jchar *t, int n)
{
    int i;
    for (i = 0; i < ncs; i++)
        if (jeq(cs[i].text, cs[i].len, t, n))
            return i;
    return -1;
}

/* Inserts at position at; a search (limit) keeps MAXC unique texts. */
static Cand *cs_insert(int at, const jchar *t, int n, int type, int used, int limit)
{
    Cand *c;
    if (n <= 0 || (limit && (ncs >= MAXC || cs_find(t, n) >= 0)))
        return NULL;
    if (ncs == capcs) {
        int cap = capcs ? capcs * 2 : 64;
        Cand *v = realloc(cs, (size_t)cap * sizeof(Cand));
        if (!v)
            return NULL;
        cs = v;
        capcs = cap;
    }
    if (at < 0)
        at = 0;
    if (at > ncs)
        at = ncs;
    memmove(&cs[at + 1], &cs[at], (size_t)(ncs - at) * sizeof(Cand));
    c = &cs[at];
    memset(c, 0, sizeof *c);
    if (!(c->text = jdup(t, n))) {
        memmove(&cs[at], &cs[at + 1], (size_t)(ncs - at) * sizeof(Cand));
        return NULL;
    }
    c->len = n;
    c->type = type;
    c->used = used;
    c->src = -1;
    c->ref = -1;
    ncs++;
    return c;
}

/* Candidate types the Java side reads: 4/10/12 can be deleted, 11-13 English, 21/22 wubi. */
static int entry_type(const Entry *e)
{
    if (e->kind == K_EN)
        return e->src == S_SYS ? 11 : e->src == S_USER ? 12 : 13;
    if (e->kind == K_WB)
        return e->wlen == 1 ? 21 : 22;
    if (e->kind == K_SYM)
        return 0;
    if (e->src == S_USER)
        return 4;
    if (e->src == S_CELL)
        return 5;
    if (e->src == S_CONTACT)
        return 10;
    return e->wlen == 1 ? 2 : 3;
}

static Cand *cs_entry(const Entry *e, int used)
{
    Cand *c = cs_insert(ncs, e->word, e->wlen, entry_type(e), used, 1);
    if (c)
        c->src = e->src;
    return c;
}

/* Matches waiting to be ordered: by tier, then a, then b (all ascending). */
typedef struct { const Entry *e; int tier, a, b, used, seq; } Hit;

static Hit *hits;
static int nhits, caphits, hit_alpha;

static void hit_add(const Entry *e, int tier, int a, int b, int used)
{
    if (nhits == caphits) {
        int cap = caphits ? caphits * 2 : 256;
        Hit *v = realloc(hits, (size_t)cap * sizeof(Hit));
        if (!v)
            return;
        hits = v;
        caphits = cap;
    }
    hits[nhits].e = e;
    hits[nhits].tier = tier;
    hits[nhits].a = a;
    hits[nhits].b = b;
    hits[nhits].used = used;
    hits[nhits].seq = nhits;
    nhits++;
}

static int hit_cmp(const void *x, const void *y)
{
    const Hit *p = x, *q = y;
    int c;
    if (p->tier != q->tier)
        return p->tier < q->tier ? -1 : 1;
    if (p->a != q->a)
        return p->a < q->a ? -1 : 1;
    if (hit_alpha && (c = strcmp(p->e->code, q->e->code)))
        return c;
    if (p->b != q->b)
        return p->b < q->b ? -1 : 1;
    return p->seq - q->seq;
}

static void hits_sort(void)
{
    if (nhits > 1)
        qsort(hits, (size_t)nhits, sizeof(Hit), hit_cmp);
}

/* Phrases whose code is the typed text go in at their position (or the cpIndex setting). */
static void add_phrases(const char *typed, int used)
{
    char code[MAXK + 1];
    int i, n = 0;
    for (i = 0; typed[i] && n < MAXK; i++) {
        char c = typed[i] >= 'A' && typed[i] <= 'Z' ? (char)(typed[i] + 32) : typed[i];
        if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            code[n++] = c;
    }
    code[n] = 0;
    if (!n)
        return;
    for (i = 0; i < ph.np; i++) {
        const Phrase *q = &ph.p[i];
        int gi = group_idx(q->gid), pos = q->pos > 0 ? q->pos : g.stat[11], len;
        jchar w[MAXW];
        if (gi < 0 || !(ph.g[gi].flags & 1) || pos <= 0 || strcmp(q->code, code))
            continue;
        len = utf8_dec(q->text, strlen(q->text), w, MAXW);
        cs_insert(pos - 1, w, len, 15, used, 1);
    }
}

/* ---- input codes ---- */

typedef struct {
    uint32_t m[MAXK];        /* letters each code may stand for */
    char raw[MAXK + 1];
    unsigned char sep[MAXK]; /* syllable separators */
    int n, t9, lock;         /* lock: no syllable runs across this code */
} Keys;

static const char *const T9[10] = { "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

/*
 * Letters, upper-case key hints (widened by PlSetKeyMap) and, when the input is only digits,
 * 9-key digits 2-9 with 1 and ' as separators.
 */
static void keys_build(Keys *k, const char *s, int n, int pinyin)
{
    int i, digits = 0, other = 0;
    memset(k, 0, sizeof *k);
    k->lock = -1;
    if (n > MAXK)
        n = MAXK;
    for (i = 0; i < n; i++) {
        if (s[i] >= '2' && s[i] <= '9')
            digits++;
        else if (s[i] != '1' && s[i] != '\'')
            other++;
    }
    k->t9 = digits && !other;
    for (i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        uint32_t m = 0;
        k->raw[i] = (char)c;
        if (c == '\'' || (k->t9 && c == '1')) {
            k->sep[i] = (unsigned char)pinyin;
        } else if (c >= 'a' && c <= 'z') {
            m = bit(c);
        } else if (c >= 'A' && c <= 'Z') {
            m = g.keymap[c] | bit(c + 32);
        } else if (k->t9) {
            const char *t = T9[c - '0'];
            if (!(m = g.keymap[c]))
                for (; *t; t++)
                    m |= bit(*t);
        }
        k->m[i] = m;
    }
    k->raw[n] = 0;
    k->n = n;
}

/* ---- pinyin matching ---- */

static const char *const INITS[] = { "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g",
                                     "k", "h", "j", "q", "x", "r", "z", "c", "s", "y", "w" };
/* PlPySetMohu switches 0-10 */
static const char *const MOHU_I[6][2] = { { "z", "zh" }, { "c", "ch" }, { "s", "sh" },
                                          { "n", "l" }, { "f", "h" }, { "r", "l" } };
static const char *const MOHU_F[5][2] = { { "an", "ang" }, { "en", "eng" }, { "in", "ing" },
                                          { "ian", "iang" }, { "uan", "uang" } };

static int initial_len(const char *s, int n)
{
    int i, l;
    for (i = 0; i < (int)(sizeof INITS / sizeof INITS[0]); i++) {
        l = (int)strlen(INITS[i]);
        if (l < n && !strncmp(s, INITS[i], (size_t)l))
            return l;
    }
    return 0;
}

/* The syllable s[0..n) and its fuzzy forms that are syllables too. */
static int syl_variants(const char *s, int n, char out[][8])
{
    char ini[4][3], fin[2][8];
    int ni = 1, nf = 1, i, j, il, cnt = 1, any = 0;
    if (n > 7)
        n = 7;
    memcpy(out[0], s, (size_t)n);
    out[0][n] = 0;
    for (i = 0; i < 11; i++)
        any |= g.mohu[i];
    if (!any)
        return 1;
    il = initial_len(s, n);
    memcpy(ini[0], s, (size_t)il);
    ini[0][il] = 0;
    memcpy(fin[0], s + il, (size_t)(n - il));
    fin[0][n - il] = 0;
    for (i = 0; i < 6; i++)
        for (j = 0; j < 2; j++)
            if (g.mohu[i] && !strcmp(ini[0], MOHU_I[i][j]) && ni < 4)
                strcpy(ini[ni++], MOHU_I[i][1 - j]);
    for (i = 0; i < 5; i++)
        for (j = 0; j < 2; j++)
            if (g.mohu[6 + i] && !strcmp(fin[0], MOHU_F[i][j]) && nf < 2)
                strcpy(fin[nf++], MOHU_F[i][1 - j]);
    for (i = 0; i < ni; i++)
        for (j = 0; j < nf; j++) {
            char t[16];
            if (!i && !j)
                continue;
            snprintf(t, sizeof t, "%s%s", ini[i], fin[j]);
            if (syl_find(t, (int)strlen(t)) >= 0 && cnt < 8)
                strcpy(out[cnt++], t);
        }
    return cnt;
}

typedef struct {
    const Keys *k;
    const Entry *e;
    int best[MAXK + 2];      /* fewest partly typed syllables, per input position reached */
    int pred, pred_partial;  /* input used up with pred syllables left over */
    unsigned char seen[MAXK + 1][MAXSYL + 1];
} MCtx;

/* Matches syllable j of the word from input position p; a syllable may be typed in part. */
static void mpy(MCtx *c, int p, int j, int partial)
{
    const Keys *k = c->k;
    const Entry *e = c->e;
    char var[8][8];
    int nv, v, m, L;
    if (partial >= c->seen[p][j])
        return;
    c->seen[p][j] = (unsigned char)partial;
    if (j == e->nsyl) {
        if (p < k->n && k->sep[p])
            p++;
        if (partial < c->best[p])
            c->best[p] = partial;
        return;
    }
    if (p >= k->n) {
        int miss = e->nsyl - j;
        if (j > 0 && (miss < c->pred || (miss == c->pred && partial < c->pred_partial))) {
            c->pred = miss;
            c->pred_partial = partial;
        }
        return;
    }
    if (k->sep[p]) {
        mpy(c, p + 1, j, partial);
        return;
    }
    nv = syl_variants(e->code + e->syl[j], e->syl[j + 1] - e->syl[j], var);
    for (v = 0; v < nv; v++) {
        L = (int)strlen(var[v]);
        for (m = 0; m < L && p + m < k->n; m++) {
            if (k->sep[p + m] || (m > 0 && p + m == k->lock))
                break;
            if (!(k->m[p + m] & bit(var[v][m])))
                break;
            mpy(c, p + m + 1, j + 1, partial + (m + 1 < L));
        }
    }
}

static int match_entry(MCtx *c, const Keys *k, const Entry *e, int start)
{
    char var[8][8];
    int p = start, i, nv, ok = 0;
    while (p < k->n && k->sep[p])
        p++;
    if (p >= k->n)
        return 0;
    nv = syl_variants(e->code, e->syl[1], var);
    for (i = 0; i < nv; i++)
        ok |= (k->m[p] & bit(var[i][0])) != 0;
    if (!ok)
        return 0;
    c->k = k;
    c->e = e;
    c->pred = c->pred_partial = NONE;
    for (i = 0; i <= k->n + 1; i++)
        c->best[i] = NONE;
    memset(c->seen, 0xff, sizeof c->seen);
    mpy(c, start, 0, 0);
    for (i = start + 1; i <= k->n; i++)
        if (c->best[i] < NONE)
            return 1;
    return c->pred < NONE;
}

/* Best split of the whole input into words: fewest words, then fewest partial syllables. */
static int sentence(const Keys *k, jchar *out, int max)
{
    int64_t cost[MAXK + 1];
    int from[MAXK + 1], a, b, n = 0, cuts[MAXK + 1], nc = 0, i;
    const Entry *via[MAXK + 1];
    static MCtx mc;
    const int64_t big = (int64_t)1 << 40;
    for (b = 0; b <= k->n; b++)
        cost[b] = big;
    cost[0] = 0;
    for (a = 0; a < k->n; a++) {
        It it = { 0, 0 };
        const Entry *e;
        if (cost[a] >= big)
            continue;
        while ((e = it_next(&it, K_PY))) {
            if (!match_entry(&mc, k, e, a))
                continue;
            for (b = a + 1; b <= k->n; b++) {
                int64_t c;
                if (mc.best[b] >= NONE)
                    continue;
                c = cost[a] + 1000000 + 300000 * mc.best[b] - ef(e);
                if (c < cost[b]) {
                    cost[b] = c;
                    from[b] = a;
                    via[b] = e;
                }
            }
        }
    }
    if (cost[k->n] >= big)
        return 0;
    for (b = k->n; b > 0; b = from[b])
        cuts[nc++] = b;
    if (nc < 2)
        return 0;
    for (i = nc - 1; i >= 0; i--) {
        const Entry *e = via[cuts[i]];
        if (n + e->wlen > max)
            return 0;
        memcpy(out + n, e->word, (size_t)e->wlen * sizeof(jchar));
        n += e->wlen;
    }
    return n;
}

/* 9-key spellings of the first syllable, longest first, for PlGetList. */
static char spell[32][7];
static int nspell;

static int t9_spell(const Keys *k)
{
    int sp[64], n = 0, L, i, j;
    nspell = 0;
    if (!k->t9)
        return 0;
    for (L = 1; L <= 6 && L <= k->n && !k->sep[L - 1]; L++)
        for (i = 0; i < nsyl && n < 64; i++) {
            if ((int)strlen(syl[i]) != L || syl_w[i] <= 0)
                continue;
            for (j = 0; j < L && (k->m[j] & bit(syl[i][j])); j++)
                ;
            if (j == L)
                sp[n++] = i;
        }
    for (i = 1; i < n; i++) {
        int x = sp[i];
        for (j = i; j > 0; j--) {
            int y = sp[j - 1];
            size_t lx = strlen(syl[x]), ly = strlen(syl[y]);
            if (ly > lx || (ly == lx && syl_w[y] >= syl_w[x]))
                break;
            sp[j] = y;
        }
        sp[j] = x;
    }
    for (i = 0; i < n && nspell < 32; i++)
        strcpy(spell[nspell++], syl[sp[i]]);
    return nspell;
}

/* Fixes the first syllable to list entry idx. */
static void keys_lock(Keys *k, int idx)
{
    int L, j;
    if (idx < 0 || t9_spell(k) <= idx)
        return;
    L = (int)strlen(spell[idx]);
    for (j = 0; j < L; j++)
        k->m[j] = bit(spell[idx][j]);
    if (L < k->n)
        k->lock = L;
}

/* ---- shuangpin ---- */

/*
 * The scheme of PlSetSP, read from its file: lines "part=key", the first 24 initials (one that is
 * no initial, "o", stands for none), then the finals. Two keys type one syllable.
 */
static struct {
    char part[8];
    char key, ini;
} sp[64];
static int nsp;

static void sp_load(const char *path)
{
    char *text = read_text(path), *p = text, *line, *eq;
    int i, lines = 0;
    nsp = 0;
    while ((line = next_line(&p)) && nsp < 64) {
        line = trim(line);
        if (!*line)
            continue;
        eq = strchr(line, '=');
        if (eq && eq > line && eq - line < 8 && eq[1]) {
            *eq = 0;
            sp[nsp].ini = lines < 24;
            sp[nsp].key = eq[1];
            strcpy(sp[nsp].part, line);
            for (i = 0; sp[nsp].ini && i < (int)(sizeof INITS / sizeof INITS[0]); i++)
                if (!strcmp(line, INITS[i]))
                    break;
            if (sp[nsp].ini && i == (int)(sizeof INITS / sizeof INITS[0]))
                sp[nsp].part[0] = 0;
            nsp++;
        }
        lines++;
    }
    free(text);
}

/*
 * Shuangpin keys s[0..n) as pinyin: two keys give the syllable of the first's initial and the
 * second's final, a last lone key its initial, keys that make no syllable stay as typed; syllables
 * are split by '. back[j] is the number of keys behind the first j codes of out. Returns out's
 * length, or -1 when the scheme is off or s holds other codes.
 */
static int sp_expand(const char *s, int n, char *out, int *back)
{
    int i, a, b, j, L, o = 0;
    if (!g.sp_on || !nsp)
        return -1;
    for (i = 0; i < n; i++)
        if (!bit((unsigned char)s[i]) && s[i] != '\'')
            return -1;
    back[0] = 0;
    for (i = 0; i < n; i += 2) {
        char t[16] = "";
        for (a = 0; a < nsp && !t[0]; a++) {
            if (!sp[a].ini || sp[a].key != s[i])
                continue;
            if (i + 1 == n)
                strcpy(t, sp[a].part);
            for (b = 0; b < nsp && i + 1 < n && !t[0]; b++) {
                if (sp[b].ini || sp[b].key != s[i + 1])
                    continue;
                snprintf(t, sizeof t, "%s%s", sp[a].part, sp[b].part);
                if (syl_find(t, (int)strlen(t)) < 0)
                    t[0] = 0;
            }
        }
        L = i + 1 < n ? 2 : 1;
        if (!t[0]) {
            memcpy(t, s + i, (size_t)L);
            t[L] = 0;
        }
        if (o + (int)strlen(t) + 1 > MAXK)
            break;
        if (o) {
            out[o++] = '\'';
            back[o] = i;
        }
        for (j = 0, L = (int)strlen(t); j < L; j++) {
            out[o++] = t[j];
            back[o] = j + 1 < L ? i + 1 : (i + 2 < n ? i + 2 : n);
        }
    }
    out[o] = 0;
    return o;
}

/*
 * Pinyin order: words for the whole input, then whole-input words with syllables typed in part;
 * if there are none, the longest word for the start of the input and then a sentence for all of
 * it; then predicted longer words, then other words for the start.
 */
static void find_py(const char *codes, int n, int pos)
{
    static MCtx mc;
    Keys k;
    It it = { 0, 0 };
    const Entry *e;
    int i, whole = 0, top = -1;
    keys_build(&k, codes, n, 1);
    if (k.t9 && pos > 0)
        keys_lock(&k, pos - 1);
    if (!k.n)
        return;
    nhits = 0;
    hit_alpha = 0;
    while ((e = it_next(&it, K_PY))) {
        if (!match_entry(&mc, &k, e, 0))
            continue;
        if (mc.best[k.n] < NONE) {
            hit_add(e, mc.best[k.n] ? 1 : 0, mc.best[k.n], -ef(e), k.n);
            whole = 1;
        } else if (mc.pred < NONE) {
            hit_add(e, 3, mc.pred * 100 + mc.pred_partial, -ef(e), k.n);
        } else {
            for (i = k.n - 1; i > 0; i--)
                if (mc.best[i] == 0) {
                    hit_add(e, 4, -i, -ef(e), i);
                    break;
                }
        }
    }
    hits_sort();
    for (i = 0; i < nhits; i++) {
        if (hits[i].tier == 4 && top < 0)
            top = i;
        if (hits[i].tier <= 1)
            cs_entry(hits[i].e, hits[i].used);
    }
    if (!whole) {
        jchar s[MAXW];
        int sl = g.stat[5] ? sentence(&k, s, MAXW) : 0;
        if (top >= 0)
            cs_entry(hits[top].e, hits[top].used);
        if (sl)
            cs_insert(ncs, s, sl, 14, k.n, 1);
    }
    if (g.stat[6] && !k.t9) {
        /* mixed input: English words spelt exactly as typed */
        It ie = { 0, 0 };
        while ((e = it_next(&ie, K_EN)))
            if (!strcmp(e->code, k.raw))
                cs_entry(e, k.n);
    }
    for (i = 0; i < nhits; i++)
        if (hits[i].tier >= 3)
            cs_entry(hits[i].e, hits[i].used);
    add_phrases(codes, k.n);
}

static int lower(int c) { return c >= 'A' && c <= 'Z' ? c + 32 : c; }

/*
 * English: words spelt as typed first, then longer ones, each the most picked (PlEnPull) first; the
 * typed text last when no word is exact.
 */
static void find_en(const char *codes, int n)
{
    Keys k;
    It it = { 0, 0 };
    const Entry *e;
    int i, exact = 0, caps = 0, up = 0, letters = 0;
    keys_build(&k, codes, n, 0);
    if (!k.n)
        return;
    nhits = 0;
    hit_alpha = g.stat[8] == 1;
    while ((e = it_next(&it, K_EN))) {
        int cl = (int)strlen(e->code);
        if (cl < k.n)
            continue;
        for (i = 0; i < k.n; i++) {
            int c = (unsigned char)e->code[i];
            if (k.m[i] ? !(k.m[i] & bit(c)) : lower((unsigned char)k.raw[i]) != c)
                break;
        }
        if (i < k.n)
            continue;
        hit_add(e, cl == k.n ? 0 : 1, -(e->src == S_USER ? e->freq : e->boost), -ef(e), k.n);
        exact |= cl == k.n;
    }
    hits_sort();
    for (i = 0; i < k.n; i++) {
        if (k.raw[i] >= 'A' && k.raw[i] <= 'Z')
            up++;
        if (bit(lower((unsigned char)k.raw[i])))
            letters++;
    }
    if (g.stat[9] == 2 || (up > 1 && up == letters))
        caps = 2;
    else if (g.stat[9] == 1 || (k.raw[0] >= 'A' && k.raw[0] <= 'Z'))
        caps = 1;
    for (i = 0; i < nhits; i++) {
        jchar w[MAXW];
        int j, wl = hits[i].e->wlen;
        Cand *c;
        memcpy(w, hits[i].e->word, (size_t)wl * sizeof(jchar));
        for (j = 0; j < wl && caps; j++)
            if ((caps == 2 || j == 0) && w[j] >= 'a' && w[j] <= 'z')
                w[j] = (jchar)(w[j] - 32);
        if ((c = cs_insert(ncs, w, wl, entry_type(hits[i].e), k.n, 1)))
            c->src = hits[i].e->src;
    }
    if (!exact && !k.t9) {
        jchar w[MAXK];
        for (i = 0; i < k.n; i++)
            w[i] = (unsigned char)k.raw[i];
        cs_insert(ncs, w, k.n, 18, k.n, 1);
    }
    add_phrases(codes, k.n);
}

/* Strokes 1-5 (6, ? or * stand for any) and wubi letters (z stands for any): code prefix search. */
static void find_code(const char *codes, int n, int kind)
{
    It it = { 0, 0 };
    const Entry *e;
    int i;
    if (!n)
        return;
    nhits = 0;
    hit_alpha = 0;
    while ((e = it_next(&it, kind))) {
        int cl = (int)strlen(e->code);
        if (cl < n)
            continue;
        for (i = 0; i < n; i++) {
            int c = lower((unsigned char)codes[i]);
            int any = kind == K_BH ? c == '6' || c == '?' || c == '*' : c == 'z';
            if (!any && c != e->code[i])
                break;
        }
        if (i == n)
            hit_add(e, cl == n ? 0 : 1, cl, -ef(e), n);
    }
    hits_sort();
    for (i = 0; i < nhits; i++)
        cs_entry(hits[i].e, n);
    if (kind == K_WB)
        add_phrases(codes, n);
}

/* Symbol list names in table order, then the ones from PlSymCreateFile. */
static int sym_names(const char **out, int max)
{
    Vec *vs[2] = { &g.sys, &g.usym };
    int n = 0, i, j, v;
    for (v = 0; v < 2; v++)
        for (i = 0; i < vs[v]->n; i++) {
            const Entry *e = &vs[v]->v[i];
            if (e->kind != K_SYM || e->dead)
                continue;
            for (j = 0; j < n && strcmp(out[j], e->code); j++)
                ;
            if (j == n && n < max)
                out[n++] = e->code;
        }
    return n;
}

static void find_sym(int idx)
{
    const char *names[64];
    Vec *vs[2] = { &g.sys, &g.usym };
    int n = sym_names(names, 64), i, v;
    if (idx < 0 || idx >= n)
        return;
    for (v = 0; v < 2; v++)
        for (i = 0; i < vs[v]->n; i++) {
            const Entry *e = &vs[v]->v[i];
            if (e->kind == K_SYM && !e->dead && !strcmp(e->code, names[idx]))
                cs_insert(ncs, e->word, e->wlen, 0, 0, 1);
        }
}

/* Follow-up words: words starting with the end of the committed text, longest overlap first. */
static int assoc(const jchar *w, int n)
{
    int L, i;
    cs_clear();
    cs_kind = SET_ASSOC;
    if (n <= 0 || !is_han(w[n - 1]))
        return 0;
    for (L = n < 3 ? n : 3; L >= 1 && ncs < 64; L--) {
        It it = { 0, 0 };
        const Entry *e;
        const jchar *suf = w + n - L;
        nhits = 0;
        hit_alpha = 0;
        while ((e = it_next(&it, K_PY)))
            if (e->wlen > L && !memcmp(e->word, suf, (size_t)L * sizeof(jchar)))
                hit_add(e, 0, 0, -ef(e), 0);
        hits_sort();
        for (i = 0; i < nhits && ncs < 64; i++) {
            Cand *c;
            e = hits[i].e;
            if ((c = cs_insert(ncs, e->word + L, e->wlen - L, entry_type(e), 0, 1))) {
                c->src = e->src;
                c->full = jdup(e->word, e->wlen);
                c->flen = c->full ? e->wlen : 0;
            }
        }
    }
    return ncs;
}

static const char *syl_final(const char *s)
{
    return s + initial_len(s, (int)strlen(s));
}

/* Words whose last syllable rhymes with the last character of w. */
static int rhyme(const jchar *w, int n, int max)
{
    const Entry *last, *e;
    char fin[8];
    It it = { 0, 0 };
    int i;
    cs_clear();
    cs_kind = SET_ASSOC;
    if (n <= 0 || !(last = char_py(w[n - 1])))
        return 0;
    snprintf(fin, sizeof fin, "%s", syl_final(last->code));
    if (max <= 0 || max > MAXC)
        max = MAXC;
    nhits = 0;
    hit_alpha = 0;
    while ((e = it_next(&it, K_PY))) {
        char s[8];
        int a = e->syl[e->nsyl - 1], b = e->syl[e->nsyl];
        if (b - a > 7 || e->word[e->wlen - 1] == w[n - 1])
            continue;
        memcpy(s, e->code + a, (size_t)(b - a));
        s[b - a] = 0;
        if (!strcmp(syl_final(s), fin))
            hit_add(e, 0, 0, -ef(e), 0);
    }
    hits_sort();
    for (i = 0; i < nhits && ncs < max; i++)
        cs_entry(hits[i].e, 0);
    return ncs;
}

/* Display of pinyin input: syllables joined by ', 9-key digits as the likeliest letters. */
static void show_py(const Keys *k, Buf *out)
{
    int64_t cost[MAXK + 1];
    int from[MAXK + 1], i, L, j, s, nc = 0, cuts[MAXK + 1];
    char piece[MAXK + 1][8];
    const int64_t big = (int64_t)1 << 40;
    for (i = 0; i <= k->n; i++)
        cost[i] = big;
    cost[0] = 0;
    for (i = 0; i < k->n; i++) {
        if (cost[i] >= big)
            continue;
        if (k->sep[i]) {
            if (cost[i] < cost[i + 1]) {
                cost[i + 1] = cost[i];
                from[i + 1] = i;
                strcpy(piece[i + 1], "'");
            }
            continue;
        }
        for (L = 1; L <= 6 && i + L <= k->n; L++) {
            int best = -1, part = -1;
            int64_t c;
            for (j = 0; j < L; j++)
                if (k->sep[i + j] || !k->m[i + j] || (j > 0 && i + j == k->lock))
                    break;
            if (j < L)
                break;
            for (s = 0; s < nsyl; s++) {
                int sl = (int)strlen(syl[s]);
                if (sl < L)
                    continue;
                for (j = 0; j < L && (k->m[i + j] & bit(syl[s][j])); j++)
                    ;
                if (j < L)
                    continue;
                if (sl == L && (best < 0 || syl_w[s] > syl_w[best]))
                    best = s;
                else if (sl > L && i + L == k->n && (part < 0 || syl_w[s] > syl_w[part]))
                    part = s;
            }
            if (best >= 0 || part >= 0) {
                s = best >= 0 ? best : part;
                c = cost[i] + (best >= 0 ? 10000 : 13000) - (syl_w[s] < 999 ? syl_w[s] : 999);
                if (c < cost[i + L]) {
                    cost[i + L] = c;
                    from[i + L] = i;
                    memcpy(piece[i + L], syl[s], (size_t)L);
                    piece[i + L][L] = 0;
                }
            }
        }
        if (cost[i] + 50000 < cost[i + 1]) {
            cost[i + 1] = cost[i] + 50000;
            from[i + 1] = i;
            piece[i + 1][0] = k->m[i] && !k->t9 ? (char)lower((unsigned char)k->raw[i]) : k->raw[i];
            piece[i + 1][1] = 0;
        }
    }
    for (i = k->n; i > 0; i = from[i])
        cuts[nc++] = i;
    for (i = nc - 1; i >= 0; i--) {
        const char *p = piece[cuts[i]];
        if (i < nc - 1 && p[0] != '\'' && piece[cuts[i + 1]][0] != '\'')
            buf_chr(out, '\'');
        buf_str(out, p);
    }
}

/* How likely each letter a-z comes next (0-3), from the table; index 26 is the apostrophe. */
static void hot_letters(jbyte *out, int n)
{
    Keys k;
    char s[MAXK + 1];
    unsigned char st[MAXK];
    int st_back[MAXK + 1];
    long score[26];
    int i, j, L = 0, ns, found = 0;
    for (i = 0; i < n; i++)
        out[i] = 1;
    if (g.last_type != 1 || sp_expand(g.last, (int)strlen(g.last), s, st_back) >= 0)
        return;
    keys_build(&k, g.last, (int)strlen(g.last), 1);
    if (k.t9 || !k.n)
        return;
    for (i = 0; i < k.n; i++)
        if (bit(lower((unsigned char)k.raw[i])))
            s[L++] = (char)lower((unsigned char)k.raw[i]);
    s[L] = 0;
    if (!L)
        return;
    ns = seg_letters(s, L, st, MAXK);
    for (j = 0; j <= ns && !found; j++) {
        It it = { 0, 0 };
        const Entry *e;
        int b = j < ns ? st[j] : L, sl = L - b;
        memset(score, 0, sizeof score);
        while ((e = it_next(&it, K_PY))) {
            int cl = (int)strlen(e->code);
            if (cl > sl && !strncmp(e->code, s + b, (size_t)sl)) {
                score[e->code[sl] - 'a'] += ef(e);
                found = 1;
            }
        }
    }
    if (!found)
        return;
    for (i = 0; i < 26 && i < n; i++) {
        int r = 0;
        for (j = 0; j < 26; j++)
            r += score[j] > score[i];
        out[i] = (jbyte)(!score[i] ? 0 : r < 3 ? 3 : r < 8 ? 2 : 1);
    }
}

/* ---- small transforms ---- */

/* A simplified character and its traditional form, pair by pair. */
static const char FT_PAIRS[] =
    "们們国國这這个個说說来來时時为為会會学學对對发發后後见見长長东東车車门門马馬鸟鳥鱼魚"
    "语語话話问問间間开開关關电電书書买買卖賣爱愛无無体體过過还還没沒样樣头頭点點经經现現"
    "实實种種应應儿兒动動气氣华華汉漢龙龍谁誰请請谢謝认認识識让讓进進边邊变變办辦报報师師"
    "写寫脑腦机機几幾记記习習欢歡饭飯乐樂两兩钱錢场場处處队隊业業从從网網号號图圖听聽读讀"
    "视視岁歲级級广廣区區医醫药藥专專亲親飞飛节節万萬与與么麼吗嗎妈媽备備帮幫别別觉覺轻輕"
    "静靜线線兴興愿願风風云雲丽麗纪紀红紅绿綠黄黃岛島湾灣难難观觀远遠运運连連选選着著准準"
    "钟鐘课課试試题題给給员員条條结結该該历歷虽雖楼樓鸡雞热熱冷冷";

static jchar ft_char(jchar c)
{
    static jchar tab[512];
    static int n;
    int i;
    if (!n)
        n = utf8_dec(FT_PAIRS, strlen(FT_PAIRS), tab, 512);
    for (i = 0; i + 1 < n; i += 2)
        if (tab[i] == c)
            return tab[i + 1];
    return c;
}

static unsigned ks_next(uint32_t *s)
{
    *s = *s * 1103515245u + 12345u;
    return *s >> 16 & 0xFF;
}

static uint32_t fnv(uint32_t h, const void *d, size_t n)
{
    const unsigned char *p = d;
    while (n--)
        h = (h ^ *p++) * 16777619u;
    return h;
}

/* ---- JNI helpers ---- */

static jfieldID fid(JNIEnv *env, jclass c, const char *name, const char *sig)
{
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    if (!f)
        (*env)->ExceptionClear(env);
    return f;
}

static jchar *jchars(JNIEnv *env, jstring s, int *len)
{
    jsize n;
    jchar *u;
    *len = 0;
    if (!s)
        return NULL;
    n = (*env)->GetStringLength(env, s);
    if (!(u = malloc(((size_t)n + 1) * sizeof(jchar))))
        return NULL;
    (*env)->GetStringRegion(env, s, 0, n, u);
    u[n] = 0;
    *len = n;
    return u;
}

static char *jutf8(JNIEnv *env, jstring s)
{
    int n;
    jchar *u = jchars(env, s, &n);
    char *r;
    if (!u)
        return NULL;
    if ((r = malloc((size_t)n * 3 + 1)))
        utf8_enc(u, n, r);
    free(u);
    return r;
}

static jstring jnew8(JNIEnv *env, const char *s)
{
    size_t n = s ? strlen(s) : 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    jstring r;
    int m;
    if (!u)
        return NULL;
    m = utf8_dec(s ? s : "", n, u, (int)n + 1);
    r = (*env)->NewString(env, u, m);
    free(u);
    return r;
}

static char *jarr_utf8(JNIEnv *env, jobjectArray a, int i)
{
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
    char *r = jutf8(env, s);
    if (s)
        (*env)->DeleteLocalRef(env, s);
    return r ? r : dup("");
}

static int read_codes(JNIEnv *env, jbyteArray a, char *out)
{
    jsize n;
    int i;
    out[0] = 0;
    if (!a)
        return 0;
    n = (*env)->GetArrayLength(env, a);
    if (n > MAXK)
        n = MAXK;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)out);
    for (i = 0; i < n && out[i]; i++)
        ;
    out[i] = 0;
    return i;
}

/* Sets CoreString value, type and (index >= 0) index. */
static void core_set(JNIEnv *env, jobject out, const jchar *t, int n, int type, int index)
{
    jclass c;
    jfieldID f;
    jstring s = NULL;
    if (!out)
        return;
    c = (*env)->GetObjectClass(env, out);
    if (t)
        s = (*env)->NewString(env, t, n);
    if ((f = fid(env, c, "value", "Ljava/lang/String;")))
        (*env)->SetObjectField(env, out, f, s);
    if ((f = fid(env, c, "type", "I")))
        (*env)->SetIntField(env, out, f, type);
    if (index >= 0 && (f = fid(env, c, "index", "I")))
        (*env)->SetIntField(env, out, f, index);
    if (s)
        (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, c);
}

static jintArray int_array(JNIEnv *env, const jint *v, int n)
{
    jintArray r = (*env)->NewIntArray(env, n);
    if (r)
        (*env)->SetIntArrayRegion(env, r, 0, n, v);
    return r;
}

/* [0] count, [1] codes used, then the characters. */
static jintArray cand_info(JNIEnv *env, int idx, int full)
{
    jint v[2 + MAXW];
    int n = 0, i;
    const jchar *t = NULL;
    v[1] = 0;
    if (idx >= 0 && idx < ncs) {
        t = full && cs[idx].full ? cs[idx].full : cs[idx].text;
        n = full && cs[idx].full ? cs[idx].flen : cs[idx].len;
        if (n > MAXW)
            n = MAXW;
        v[1] = cs[idx].used;
    }
    v[0] = n;
    for (i = 0; i < n; i++)
        v[2 + i] = t[i];
    return int_array(env, v, 2 + n);
}

/* The word a delete or lookup is about: the given bytes, else candidate idx. */
static int word_arg(JNIEnv *env, jbyteArray bytes, int idx, jchar *w)
{
    if (bytes) {
        char b[MAXW * 4 + 1];
        jsize n = (*env)->GetArrayLength(env, bytes);
        int i;
        if (n > MAXW * 4)
            n = MAXW * 4;
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)b);
        for (i = 0; i < n && b[i]; i++)
            ;
        return utf8_dec(b, (size_t)i, w, MAXW);
    }
    if (idx < 0 || idx >= ncs)
        return 0;
    memcpy(w, cs[idx].text, (size_t)(cs[idx].len < MAXW ? cs[idx].len : MAXW) * sizeof(jchar));
    return cs[idx].len < MAXW ? cs[idx].len : MAXW;
}

/* ---- lifecycle ---- */

static void save_all(void)
{
    save_user();
    ph_save();
    ct_save();
}

static void free_all(void)
{
    int i;
    cs_clear();
    free(cs);
    cs = NULL;
    capcs = 0;
    free(hits);
    hits = NULL;
    nhits = caphits = 0;
    vec_free(&g.sys);
    vec_free(&g.user);
    vec_free(&g.contact);
    vec_free(&g.usym);
    for (i = 0; i < MAXCELL; i++) {
        cell_free(cells[i]);
        cells[i] = NULL;
    }
    ph_clear();
    ct_clear();
    for (i = 0; i < 5; i++) {
        free(g.names[i]);
        g.names[i] = NULL;
    }
    free(g.sys_name);
    free(g.sp_path);
    g.sys_name = g.sp_path = NULL;
    g.sys_guid = g.sys_ver = 0;
    g.last[0] = 0;
    g.last_type = 0;
    g.user_dirty = g.phrase_dirty = g.contact_dirty = 0;
}

JNIEXPORT jboolean JF(PlInit)(JNIEnv *env, jobject self, jint n, jobjectArray names, jintArray keys, jobject pi)
{
    int i, len = names ? (*env)->GetArrayLength(env, names) : 0;
    save_all();
    free_all();
    syl_init();
    if (n >= 0 && n < len)
        len = n;
    for (i = 0; i < len && i < 5; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, names, i);
        g.names[i] = jutf8(env, s);
        if (s)
            (*env)->DeleteLocalRef(env, s);
    }
    load_table(g.names[0]);
    syl_weights();
    load_user();
    ph_load();
    cells_load();
    ct_load();
    return g.sys.n > 0;
}

JNIEXPORT jboolean JF(PlClose)(JNIEnv *env, jobject self)
{
    save_all();
    free_all();
    return JNI_TRUE;
}

JNIEXPORT void JF(PlFlush)(JNIEnv *env, jobject self)
{
    save_all();
}

JNIEXPORT void JF(PlClean)(JNIEnv *env, jobject self)
{
    save_all();
}

/* ---- settings ---- */

JNIEXPORT void JF(PlSetStat)(JNIEnv *env, jobject self, jbyteArray s)
{
    jsize n = s ? (*env)->GetArrayLength(env, s) : 0;
    if (n > 13)
        n = 13;
    if (n > 0)
        (*env)->GetByteArrayRegion(env, s, 0, n, (jbyte *)g.stat);
}

JNIEXPORT void JF(PlPySetMohu)(JNIEnv *env, jobject self, jbooleanArray m)
{
    jsize n = m ? (*env)->GetArrayLength(env, m) : 0;
    memset(g.mohu, 0, sizeof g.mohu);
    if (n > 11)
        n = 11;
    if (n > 0)
        (*env)->GetBooleanArrayRegion(env, m, 0, n, g.mohu);
}

/* Sets the shuangpin scheme (sp_load); returns 1 when it is off or its scheme file can be read. */
JNIEXPORT jint JF(PlSetSP)(JNIEnv *env, jobject self, jstring path, jboolean on)
{
    FILE *f;
    free(g.sp_path);
    g.sp_path = jutf8(env, path);
    g.sp_on = on;
    nsp = 0;
    if (!on)
        return 1;
    if (!g.sp_path || !(f = fopen(g.sp_path, "rb")))
        return 0;
    fclose(f);
    sp_load(g.sp_path);
    return 1;
}

JNIEXPORT void JF(PlSetKeyMap)(JNIEnv *env, jobject self, jint hint, jchar code)
{
    if (hint > 0 && hint < 128)
        g.keymap[hint] |= bit(lower(code < 128 ? code : 0));
}

JNIEXPORT void JF(PlCleanKeyMap)(JNIEnv *env, jobject self)
{
    memset(g.keymap, 0, sizeof g.keymap);
}

JNIEXPORT jint JF(PlGetMatchLen)(JNIEnv *env, jobject self)
{
    int i, m = 0;
    for (i = 0; i < g.sys.n; i++)
        if (g.sys.v[i].kind == K_WB && (int)strlen(g.sys.v[i].code) > m)
            m = (int)strlen(g.sys.v[i].code);
    return m ? m : 4;
}

/* ---- search ---- */

JNIEXPORT jint JF(PlFind)(JNIEnv *env, jobject self, jbyteArray input, jint pos, jint type, jbyteArray scratch)
{
    char codes[MAXK + 1], spc[MAXK + 1];
    int n = read_codes(env, input, codes), i, j, back[MAXK + 1];
    cs_clear();
    cs_kind = SET_FIND;
    memcpy(g.last, codes, (size_t)n + 1);
    g.last_type = type;
    g.last_pos = pos;
    switch (type) {
    case 1:
        if ((i = sp_expand(codes, n, spc, back)) < 0) {
            find_py(codes, n, pos);
            break;
        }
        find_py(spc, i, pos);
        for (j = 0; j < ncs; j++)
            cs[j].used = back[cs[j].used <= i ? cs[j].used : i];
        break;
    case 2:
        find_en(codes, n);
        break;
    case 3:
        find_code(codes, n, K_BH);
        break;
    case 4:
    case 5:
        find_code(codes, n, K_WB);
        break;
    case 6:
        find_sym(pos);
        break;
    }
    return ncs;
}

JNIEXPORT jstring JF(PlGetShow)(JNIEnv *env, jobject self, jbyteArray input, jint type)
{
    static const char STROKES[] = "一丨丿丶乛";
    char codes[MAXK + 1];
    int n = read_codes(env, input, codes), i;
    Buf b = { 0 };
    Keys k;
    jstring r;
    buf_str(&b, "");
    if (type == 1) {
        char spc[MAXK + 1];
        int back[MAXK + 1], sn = sp_expand(codes, n, spc, back);
        if (sn >= 0)
            keys_build(&k, spc, sn, 1);
        else
            keys_build(&k, codes, n, 1);
        if (k.t9 && g.last_type == 1 && g.last_pos > 0 && !strcmp(g.last, codes))
            keys_lock(&k, g.last_pos - 1);
        show_py(&k, &b);
    } else if (type == 2 && g.last_type == 2 && !strcmp(g.last, codes) && cs_kind == SET_FIND &&
               ncs > 0 && cs[0].len >= n && (keys_build(&k, codes, n, 0), k.t9)) {
        buf_u16(&b, cs[0].text, n);
    } else if (type == 3) {
        for (i = 0; i < n; i++) {
            if (codes[i] >= '1' && codes[i] <= '5')
                buf_put(&b, STROKES + 3 * (codes[i] - '1'), 3);
            else
                buf_chr(&b, codes[i]);
        }
    } else {
        buf_str(&b, codes);
    }
    r = jnew8(env, b.p);
    free(b.p);
    return r;
}

JNIEXPORT void JF(PlGetStr)(JNIEnv *env, jobject self, jobject out, jint idx, jint type, jbyteArray codes)
{
    if (idx >= 0 && idx < ncs) {
        Cand *c = &cs[idx];
        if (g.stat[4] && c->type != 18 && (c->type < 11 || c->type > 13)) {
            jchar w[MAXW];
            int i, n = c->len < MAXW ? c->len : MAXW;
            for (i = 0; i < n; i++)
                w[i] = ft_char(c->text[i]);
            core_set(env, out, w, n, c->type, idx);
        } else {
            core_set(env, out, c->text, c->len, c->type, idx);
        }
    } else {
        core_set(env, out, NULL, 0, 0, -1);
    }
}

JNIEXPORT jintArray JF(PlSelInfo)(JNIEnv *env, jobject self, jint idx)
{
    return cand_info(env, idx, 0);
}

JNIEXPORT jintArray JF(PlMatchInfo)(JNIEnv *env, jobject self, jint idx)
{
    return cand_info(env, idx, 1);
}

JNIEXPORT jint JF(PlGetList)(JNIEnv *env, jobject self, jbyteArray input, jint type)
{
    char codes[MAXK + 1];
    const char *names[64];
    Keys k;
    int n = read_codes(env, input, codes);
    if (type == 6)
        return sym_names(names, 64);
    if (type == 1) {
        keys_build(&k, codes, n, 1);
        return t9_spell(&k);
    }
    return 0;
}

JNIEXPORT void JF(PlGetListStr)(JNIEnv *env, jobject self, jobject out, jint i, jint type)
{
    const char *names[64];
    jchar w[MAXW];
    int n, len = 0;
    const char *s = NULL;
    if (type == 6) {
        n = sym_names(names, 64);
        if (i >= 0 && i < n)
            s = names[i];
    } else if (type == 1 && i >= 0 && i < nspell) {
        s = spell[i];
    }
    if (s)
        len = utf8_dec(s, strlen(s), w, MAXW);
    core_set(env, out, s ? w : NULL, len, 0, i);
}

JNIEXPORT jint JF(PlPyGetTi)(JNIEnv *env, jobject self, jstring text)
{
    int n, r;
    jchar *w = jchars(env, text, &n);
    r = assoc(w, n);
    free(w);
    return r;
}

JNIEXPORT jint JF(PlPyFindLe)(JNIEnv *env, jobject self, jcharArray s, jint max)
{
    jchar w[MAXW];
    jsize n = s ? (*env)->GetArrayLength(env, s) : 0;
    if (n > MAXW)
        n = MAXW;
    if (n > 0)
        (*env)->GetCharArrayRegion(env, s, 0, n, w);
    return rhyme(w, n, max);
}

JNIEXPORT void JF(PlGetHotLetter)(JNIEnv *env, jobject self, jbyteArray out)
{
    jbyte t[27];
    jsize n = out ? (*env)->GetArrayLength(env, out) : 0;
    if (n > 27)
        n = 27;
    if (n <= 0)
        return;
    hot_letters(t, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, t);
}

/* ---- user words ---- */

JNIEXPORT jboolean JF(PlPyAdd)(JNIEnv *env, jobject self, jstring word, jint len)
{
    int n, r;
    jchar *w = jchars(env, word, &n);
    if (len > 0 && len < n)
        n = len;
    r = w ? learn_py(w, n, 1) : 0;
    free(w);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* Learns the committed text: each run of Chinese characters as one word. */
JNIEXPORT void JF(PlPyPull)(JNIEnv *env, jobject self, jcharArray s, jint len)
{
    jchar w[MAXK];
    jsize n = s ? (*env)->GetArrayLength(env, s) : 0;
    int i = 0, j;
    if (len < n)
        n = len;
    if (n > MAXK)
        n = MAXK;
    if (n <= 0 || !g.stat[0])
        return;
    (*env)->GetCharArrayRegion(env, s, 0, n, w);
    while (i < n) {
        while (i < n && !is_han(w[i]))
            i++;
        for (j = i; j < n && is_han(w[j]); j++)
            ;
        if (j > i)
            learn_py(w + i, j - i, 1);
        i = j;
    }
}

JNIEXPORT jboolean JF(PlEnPull)(JNIEnv *env, jobject self, jstring word, jint freq)
{
    int n, r = 0;
    jchar *w;
    if (freq <= 0 && !g.stat[0])
        return JNI_FALSE;
    if ((w = jchars(env, word, &n)))
        r = learn_en(w, n, freq > 0 ? freq : 1);
    free(w);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* True when the word is in the word table or a cell. */
JNIEXPORT jboolean JF(PlIsSysword)(JNIEnv *env, jobject self, jbyteArray bytes, jint idx, jint len, jboolean cn)
{
    jchar w[MAXW];
    int n = word_arg(env, bytes, idx, w), i;
    It it = { 0, 0 };
    const Entry *e;
    if (n <= 0)
        return JNI_FALSE;
    while ((e = it_next(&it, 0)))
        if ((e->src == S_SYS || e->src == S_CELL) && jeq(e->word, e->wlen, w, n))
            return JNI_TRUE;
    for (i = 1; i < MAXCELL; i++)
        if (cells[i] && !cells[i]->enabled && vec_find(&cells[i]->words, K_PY, w, n))
            return JNI_TRUE;
    return JNI_FALSE;
}

/* Deletes a word of a cell list (after PlGetCi(id, true)) or a user word and what it learned. */
JNIEXPORT void JF(PlDelCi)(JNIEnv *env, jobject self, jbyteArray bytes, jint idx, jint len, jboolean cn)
{
    jchar w[MAXW];
    Vec *vs[2] = { &g.user, &g.contact };
    int n, i, v;
    if (!bytes && cs_kind == SET_CELL) {
        Cell *c = cs_cell > 0 && cs_cell < MAXCELL ? cells[cs_cell] : NULL;
        if (c && idx >= 0 && idx < ncs && cs[idx].ref >= 0 && cs[idx].ref < c->words.n) {
            c->words.v[cs[idx].ref].dead = 1;
            cell_save(c);
        }
        return;
    }
    if ((n = word_arg(env, bytes, idx, w)) <= 0)
        return;
    for (v = 0; v < 2; v++)
        for (i = 0; i < vs[v]->n; i++)
            if (!vs[v]->v[i].dead && jeq(vs[v]->v[i].word, vs[v]->v[i].wlen, w, n)) {
                vs[v]->v[i].dead = 1;
                g.user_dirty = 1;
            }
    for (i = 0; i < g.sys.n; i++)
        if (g.sys.v[i].boost && jeq(g.sys.v[i].word, g.sys.v[i].wlen, w, n)) {
            g.sys.v[i].boost = 0;
            g.user_dirty = 1;
        }
}

/* Lists user words (sys false) or the words of cell id (0 = the word table) for PlGetStr. */
JNIEXPORT jint JF(PlGetCi)(JNIEnv *env, jobject self, jint id, jboolean sys)
{
    Vec *v = NULL;
    int i;
    cs_clear();
    cs_kind = sys ? SET_CELL : SET_WORDS;
    cs_cell = id;
    if (!sys)
        v = &g.user;
    else if (id == 0)
        v = &g.sys;
    else if (id > 0 && id < MAXCELL && cells[id])
        v = &cells[id]->words;
    for (i = 0; v && i < v->n; i++) {
        const Entry *e = &v->v[i];
        Cand *c;
        if (e->dead || (e->kind != K_PY && e->kind != K_EN))
            continue;
        if ((c = cs_insert(ncs, e->word, e->wlen, entry_type(e), 0, 0))) {
            c->ref = i;
            c->src = e->src;
        }
    }
    return ncs;
}

/* Forgets user words used fewer than limit times; returns how many. */
JNIEXPORT jint JF(PlCleanCK)(JNIEnv *env, jobject self, jint limit)
{
    int i, k = 0;
    for (i = 0; i < g.user.n; i++)
        if (!g.user.v[i].dead && g.user.v[i].freq < limit) {
            g.user.v[i].dead = 1;
            k++;
        }
    for (i = 0; i < g.sys.n; i++)
        if (g.sys.v[i].boost > 0 && g.sys.v[i].boost < limit) {
            g.sys.v[i].boost = 0;
            k++;
        }
    if (k)
        g.user_dirty = 1;
    return k;
}

/* Export: UTF-16LE text with a byte order mark, CRLF lines "code<TAB>word<TAB>uses<TAB>kind". */
static const char EXPORT_HEAD[] = "# user words: code<TAB>word<TAB>uses<TAB>kind\r\n";

JNIEXPORT jint JF(PlExportCK)(JNIEnv *env, jobject self, jstring path, jint type)
{
    char *p = jutf8(env, path);
    Buf b = { 0 };
    int k;
    buf_str(&b, EXPORT_HEAD);
    k = user_lines(&b, type == 1 ? K_PY : type == 2 ? K_EN : 0, "\r\n");
    if (!p || !write_utf16(p, b.p))
        k = -1;
    free(p);
    free(b.p);
    return k;
}

JNIEXPORT jint JF(PlImportCK)(JNIEnv *env, jobject self, jstring path, jint mode)
{
    char *p = jutf8(env, path), *text = read_text(p);
    int k = 0;
    if (text)
        k = merge_lines(text, 0);
    free(text);
    free(p);
    return k;
}

/* Joins two older word files (lines as PlImportCK reads them) into one export file at dst. */
JNIEXPORT void JF(PlCH3Export)(JNIEnv *env, jobject self, jstring dst, jstring a, jstring b)
{
    jstring src[2];
    Buf out = { 0 };
    Vec v = { 0, 0, 0 };
    char *d = jutf8(env, dst);
    int s, i;
    src[0] = a;
    src[1] = b;
    buf_str(&out, EXPORT_HEAD);
    for (s = 0; s < 2; s++) {
        char *p = jutf8(env, src[s]), *text = read_text(p), *q = text, *line, *f[4];
        while (text && (line = next_line(&q))) {
            char code[8 * 7 + 8];
            jchar w[MAXW];
            int nf, n, kind;
            const char *word, *c = NULL;
            if (!*line || line[0] == '#')
                continue;
            nf = split_tab(line, f, 4);
            word = nf == 1 ? trim(f[0]) : f[1];
            if (nf > 1)
                c = trim(f[0]);
            kind = nf >= 4 ? kind_of(trim(f[3])) : guess_kind(word);
            n = utf8_dec(word, strlen(word), w, MAXW);
            if (kind == K_EN && en_code(w, n, code, sizeof code) >= 1)
                c = code;
            else if (kind == K_PY && (!c || !*c) && derive_code(w, n, code, sizeof code))
                c = code;
            if ((kind == K_PY || kind == K_EN) && c && *c)
                add_word(&v, c, word, nf >= 3 ? atoi(f[2]) : 1, kind, S_USER);
        }
        free(text);
        free(p);
    }
    for (i = 0; i < v.n; i++)
        buf_entry(&out, &v.v[i], v.v[i].freq, "\r\n");
    if (d)
        write_utf16(d, out.p);
    vec_free(&v);
    free(out.p);
    free(d);
}

/* ---- phrases ---- */

JNIEXPORT jint JF(PlPhraseGPGetCount)(JNIEnv *env, jobject self)
{
    return ph.ng;
}

/* "flags|guid|name", bit 0 of flags = enabled. */
JNIEXPORT jstring JF(PlPhraseGPGetInfo)(JNIEnv *env, jobject self, jint i)
{
    Buf b = { 0 };
    jstring r;
    if (i >= 0 && i < ph.ng) {
        buf_int(&b, ph.g[i].flags);
        buf_chr(&b, '|');
        buf_int(&b, ph.g[i].guid);
        buf_chr(&b, '|');
        buf_str(&b, ph.g[i].name);
    } else {
        buf_str(&b, "0|0|");
    }
    r = jnew8(env, b.p);
    free(b.p);
    return r;
}

/* action 1 add, 2 rename or check, 3 delete the group at idx; -2 for a name in use. */
JNIEXPORT jint JF(PlPhraseGPEdit)(JNIEnv *env, jobject self, jint idx, jstring name, jboolean checked, jbyte status, jbyte action)
{
    char *raw = jutf8(env, name), *nm = raw ? trim(raw) : "";
    int r = -1, o, i;
    switch (action) {
    case 1:
        if (*nm)
            r = group_named(nm) >= 0 ? -2 : group_add(nm, checked ? 1 : 0, 0);
        break;
    case 2:
        if (idx < 0 || idx >= ph.ng)
            break;
        o = *nm ? group_named(nm) : -1;
        if (o >= 0 && o != idx) {
            r = -2;
            break;
        }
        if (*nm) {
            free(ph.g[idx].name);
            ph.g[idx].name = dup(nm);
        }
        ph.g[idx].flags = (ph.g[idx].flags & ~1) | (checked ? 1 : 0);
        r = idx;
        break;
    case 3:
        if (idx < 0 || idx >= ph.ng)
            break;
        for (i = ph.np - 1; i >= 0; i--)
            if (ph.p[i].gid == ph.g[idx].guid)
                phrase_del(i);
        if (ph.sel == ph.g[idx].guid)
            ph.sel = 0;
        free(ph.g[idx].name);
        memmove(&ph.g[idx], &ph.g[idx + 1], (size_t)(ph.ng - idx - 1) * sizeof(Group));
        ph.ng--;
        r = 0;
        break;
    }
    if (r >= 0)
        g.phrase_dirty = 1;
    free(raw);
    return r;
}

/* Selects the group for PlPhraseGetInfo; returns its phrase count. */
JNIEXPORT jint JF(PlPhraseFind)(JNIEnv *env, jobject self, jint guid)
{
    int i, k = 0;
    ph.sel = guid;
    for (i = 0; i < ph.np; i++)
        k += ph.p[i].gid == guid;
    return k;
}

/* "guid|pos|code|text" of phrase i of the selected group. */
JNIEXPORT jstring JF(PlPhraseGetInfo)(JNIEnv *env, jobject self, jint idx)
{
    Buf b = { 0 };
    jstring r;
    int i, k = 0;
    for (i = 0; i < ph.np; i++) {
        if (ph.p[i].gid != ph.sel)
            continue;
        if (k++ == idx) {
            buf_int(&b, ph.p[i].guid);
            buf_chr(&b, '|');
            buf_int(&b, ph.p[i].pos);
            buf_chr(&b, '|');
            buf_str(&b, ph.p[i].code);
            buf_chr(&b, '|');
            buf_str(&b, ph.p[i].text);
            break;
        }
    }
    if (!b.p)
        buf_str(&b, "0|0||");
    r = jnew8(env, b.p);
    free(b.p);
    return r;
}

/*
 * PlPhraseEdit(guid, gid, code, text, pos, action): action 1 adds to group gid (guid ignored),
 * 2 changes phrase guid, 3 deletes phrase guid (or the one with that gid, code and text).
 * pos is the candidate position, 0 = the cpIndex setting. -2 marks a duplicate.
 */
JNIEXPORT jint JF(PlPhraseEdit)(JNIEnv *env, jobject self, jint guid, jint gid, jstring code, jstring text, jint pos, jbyte action)
{
    char *c = jutf8(env, code), *t0 = jutf8(env, text), *t;
    int r = -1, i;
    if (!c || !t0) {
        free(c);
        free(t0);
        return -1;
    }
    phrase_code(c);
    t = trim(t0);
    switch (action) {
    case 1:
        r = phrase_add(gid, c, t, pos);
        break;
    case 2:
        if ((i = phrase_idx(guid)) < 0 || !*c || !*t)
            break;
        if (phrase_same(group_idx(gid) >= 0 ? gid : ph.p[i].gid, c, t, i) >= 0) {
            r = -2;
            break;
        }
        if (group_idx(gid) >= 0)
            ph.p[i].gid = gid;
        free(ph.p[i].code);
        free(ph.p[i].text);
        ph.p[i].code = dup(c);
        ph.p[i].text = dup(t);
        ph.p[i].pos = pos;
        r = guid;
        break;
    case 3:
        if ((i = phrase_idx(guid)) < 0)
            i = phrase_same(gid, c, t, -1);
        if (i >= 0) {
            phrase_del(i);
            r = 0;
        }
        break;
    }
    if (r >= 0)
        g.phrase_dirty = 1;
    free(c);
    free(t0);
    return r;
}

JNIEXPORT jint JF(PlPhraseImport)(JNIEnv *env, jobject self, jstring path)
{
    char *p = jutf8(env, path), *text = read_text(p);
    int k = 0;
    if (text && (k = ph_parse(text, 1)) > 0)
        g.phrase_dirty = 1;
    free(text);
    free(p);
    return k;
}

/* Writes group gid (0 = all) in the phrase file format; returns the phrases written. */
JNIEXPORT jint JF(PlPhraseExport)(JNIEnv *env, jobject self, jstring path, jint gid)
{
    char *p = jutf8(env, path);
    Buf b = { 0 };
    int i, k = 0;
    ph_text(&b, gid);
    for (i = 0; i < ph.np; i++)
        k += !gid || ph.p[i].gid == gid;
    if (!p || !write_file(p, b.p, b.n))
        k = -1;
    free(p);
    free(b.p);
    return k;
}

/* redo: write the phrases out and read them back; otherwise load them if none are loaded. */
JNIEXPORT void JF(PlloadPhrase)(JNIEnv *env, jobject self, jboolean redo)
{
    if (redo) {
        ph_save();
        if (!g.phrase_dirty)
            ph_load();
    } else if (!ph.ng) {
        ph_load();
    }
}

/* ---- cells ---- */

static int cell_newer(const Cell *a, const Cell *b)
{
    int i;
    for (i = 0; i < 3; i++)
        if (a->ver[i] != b->ver[i])
            return a->ver[i] > b->ver[i];
    return a->inner > b->inner;
}

/*
 * Returns (1 << 24) | id on success. Failures: 0 file unreadable, 1 no words in it,
 * 2 the same cell (guid) is installed at this version or newer, 5 no free id.
 */
JNIEXPORT jint JF(PlCellInstall)(JNIEnv *env, jobject self, jstring path)
{
    char *p = jutf8(env, path), *text = read_text(p);
    Cell *c;
    int i, old = 0;
    free(p);
    if (!text)
        return 0;
    c = cell_parse(text);
    free(text);
    if (!c)
        return 1;
    for (i = 1; i < MAXCELL && c->guid; i++)
        if (cells[i] && cells[i]->guid == c->guid)
            old = i;
    if (old) {
        if (!cell_newer(c, cells[old])) {
            cell_free(c);
            return 2;
        }
        c->id = old;
        c->enabled = cells[old]->enabled;
        cell_free(cells[old]);
    } else {
        for (i = 1; i < MAXCELL && cells[i]; i++)
            ;
        if (i == MAXCELL) {
            cell_free(c);
            return 5;
        }
        c->id = i;
        c->enabled = 1;
    }
    cells[c->id] = c;
    cell_save(c);
    return 1 << 24 | c->id;
}

JNIEXPORT jint JF(PlCellEnable)(JNIEnv *env, jobject self, jint id, jboolean on)
{
    if (id <= 0 || id >= MAXCELL || !cells[id])
        return -1;
    cells[id]->enabled = on != 0;
    cell_save(cells[id]);
    return 0;
}

JNIEXPORT jint JF(PlCellUninstall)(JNIEnv *env, jobject self, jint id)
{
    char *path;
    if (id <= 0 || id >= MAXCELL || !cells[id])
        return -1;
    if ((path = cell_path(id))) {
        remove(path);
        free(path);
    }
    cell_free(cells[id]);
    cells[id] = NULL;
    return 0;
}

static void cellinfo_fill(JNIEnv *env, jobject o, const Cell *c, int count)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jmethodID mi = (*env)->GetMethodID(env, cls, "set_int", "(IIIIIIIIIIII)V");
    jmethodID ms;
    jstring s[4];
    const char *t[4];
    int i, client = (c->enabled ? (int)0x80000000u : 0) | (c->id & 0xff);
    if (!mi)
        (*env)->ExceptionClear(env);
    ms = (*env)->GetMethodID(env, cls, "set_str",
                             "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (!ms)
        (*env)->ExceptionClear(env);
    if (mi) {
        (*env)->CallVoidMethod(env, o, mi, c->guid, client, c->ver[0], c->ver[1], c->ver[2], c->type,
                               c->inner_from, c->inner, 0, 0, 0, count);
    } else {
        jfieldID f;
        if ((f = fid(env, cls, "server_guid", "I")))
            (*env)->SetIntField(env, o, f, c->guid);
        if ((f = fid(env, cls, "client_guid", "I")))
            (*env)->SetIntField(env, o, f, client);
        if ((f = fid(env, cls, "inner_ver", "I")))
            (*env)->SetIntField(env, o, f, c->inner);
        if ((f = fid(env, cls, "ci_count", "I")))
            (*env)->SetIntField(env, o, f, count);
    }
    t[0] = c->name;
    t[1] = c->author;
    t[2] = c->keywords;
    t[3] = c->info;
    for (i = 0; i < 4; i++)
        s[i] = jnew8(env, t[i] ? t[i] : "");
    if (ms) {
        (*env)->CallVoidMethod(env, o, ms, s[0], s[1], s[2], s[3]);
    } else {
        jfieldID f = fid(env, cls, "name", "Ljava/lang/String;");
        if (f)
            (*env)->SetObjectField(env, o, f, s[0]);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    for (i = 0; i < 4; i++)
        if (s[i])
            (*env)->DeleteLocalRef(env, s[i]);
    (*env)->DeleteLocalRef(env, cls);
}

/* The word table comes first as id 0 (server guid from its "#!guid"), then installed cells. */
JNIEXPORT jint JF(PlCellGetinfo)(JNIEnv *env, jobject self, jobjectArray arr)
{
    int n = arr ? (*env)->GetArrayLength(env, arr) : 0, k = 0, i, j, cnt = 0;
    Cell sys;
    memset(&sys, 0, sizeof sys);
    sys.guid = g.sys_guid;
    sys.ver[0] = sys.inner = g.sys_ver;
    sys.enabled = 1;
    sys.name = g.sys_name;
    for (j = 0; j < g.sys.n; j++)
        cnt += g.sys.v[j].kind == K_PY || g.sys.v[j].kind == K_EN;
    for (i = 0; i < MAXCELL && k < n; i++) {
        const Cell *c = i ? cells[i] : &sys;
        jobject o;
        if (!c || !(o = (*env)->GetObjectArrayElement(env, arr, k)))
            continue;
        cellinfo_fill(env, o, c, i ? cell_count(c) : cnt);
        (*env)->DeleteLocalRef(env, o);
        k++;
    }
    return k;
}

/* [0] word table guid, [1] its version, [2] table words, [3] user words. */
JNIEXPORT jintArray JF(PlGetCoreInfo)(JNIEnv *env, jobject self)
{
    jint v[4];
    int i;
    v[0] = g.sys_guid;
    v[1] = g.sys_ver;
    v[2] = g.sys.n;
    v[3] = 0;
    for (i = 0; i < g.user.n; i++)
        v[3] += !g.user.v[i].dead;
    return int_array(env, v, 4);
}

/* ---- contacts ---- */

JNIEXPORT jboolean JF(PlCtBeginCreate)(JNIEnv *env, jobject self, jstring path, jobjectArray names, jint number, jint mode)
{
    char *labels[16];
    int n = names ? (*env)->GetArrayLength(env, names) : 0, i;
    if (number >= 0 && number < n)
        n = number;
    if (n > 16)
        n = 16;
    for (i = 0; i < n; i++)
        labels[i] = jarr_utf8(env, names, i);
    ct_labels(labels, n);
    for (i = 0; i < n; i++)
        free(labels[i]);
    if (!g.names[4])
        g.names[4] = jutf8(env, path);
    return JNI_TRUE;
}

JNIEXPORT jboolean JF(PlCtAddRecord)(JNIEnv *env, jobject self, jstring name, jobjectArray values, jint pos)
{
    char *vals[16], *nm = jutf8(env, name);
    int n = values ? (*env)->GetArrayLength(env, values) : 0, i;
    if (!nm || !*nm) {
        free(nm);
        return JNI_FALSE;
    }
    if (n > 16)
        n = 16;
    for (i = 0; i < n; i++)
        vals[i] = jarr_utf8(env, values, i);
    ct_add(nm, vals, n);
    for (i = 0; i < n; i++)
        free(vals[i]);
    free(nm);
    return JNI_TRUE;
}

JNIEXPORT jboolean JF(PlCtEndCreate)(JNIEnv *env, jobject self)
{
    ct_words();
    g.contact_dirty = 1;
    ct_save();
    return JNI_TRUE;
}

/* null, or the labels followed by the values of the contact with that name. */
JNIEXPORT jobjectArray JF(PlCtGetContact)(JNIEnv *env, jobject self, jstring key)
{
    char *k = jutf8(env, key);
    jobjectArray r = NULL;
    jclass sc;
    int i, j;
    for (i = 0; k && i < ct.n && strcmp(ct.r[i].name, k); i++)
        ;
    free(k);
    if (!k || i >= ct.n || ct.nl <= 0)
        return NULL;
    sc = (*env)->FindClass(env, "java/lang/String");
    if (!sc || !(r = (*env)->NewObjectArray(env, 2 * ct.nl, sc, NULL)))
        return NULL;
    for (j = 0; j < ct.nl; j++) {
        jstring a = jnew8(env, ct.labels[j]), b = jnew8(env, ct.r[i].vals[j]);
        (*env)->SetObjectArrayElement(env, r, j, a);
        (*env)->SetObjectArrayElement(env, r, ct.nl + j, b);
        (*env)->DeleteLocalRef(env, a);
        (*env)->DeleteLocalRef(env, b);
    }
    return r;
}

/* ---- encoders ---- */

/* XOR with a stream from the byte position: the same call encodes and decodes. */
JNIEXPORT void JF(PlEncoder)(JNIEnv *env, jobject self, jbyteArray buf, jboolean encode)
{
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0, i;
    jbyte *b;
    uint32_t s = 0x2F6B1D3Au;
    if (n <= 0 || !(b = (*env)->GetByteArrayElements(env, buf, NULL)))
        return;
    for (i = 0; i < n; i++)
        b[i] = (jbyte)(b[i] ^ ks_next(&s));
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
}

/* The caller's 32-byte header and data, padded to whole 64-byte blocks. */
JNIEXPORT jint JF(PlRsaGetBufferNeed)(JNIEnv *env, jobject self, jint len)
{
    if (len < 0)
        len = 0;
    return (len + 32 + 63) / 64 * 64;
}

/* Keyed per 64-byte block; applying it twice gives the input back. */
JNIEXPORT void JF(PlRsaEncoder)(JNIEnv *env, jobject self, jbyteArray buf)
{
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0, i;
    jbyte *b;
    uint32_t s = 0;
    if (n <= 0 || !(b = (*env)->GetByteArrayElements(env, buf, NULL)))
        return;
    for (i = 0; i < n; i++) {
        if (i % 64 == 0)
            s = 0x6C1E5A93u ^ (uint32_t)(i / 64) * 2654435761u;
        b[i] = (jbyte)(b[i] ^ ks_next(&s));
    }
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
}

/* Each string as UTF-8 XOR a keyed stream, in hex; several strings joined by '|'; then a 0 byte
 * the caller drops. */
JNIEXPORT jbyteArray JF(PlMartine)(JNIEnv *env, jobject self, jobjectArray parts)
{
    static const char hex[] = "0123456789abcdef";
    int n = parts ? (*env)->GetArrayLength(env, parts) : 0, i;
    Buf b = { 0 };
    jbyteArray r;
    buf_str(&b, "");
    for (i = 0; i < n; i++) {
        char *s = jarr_utf8(env, parts, i), *p;
        uint32_t k = 0x51ED2701u;
        if (i)
            buf_chr(&b, '|');
        for (p = s; *p; p++) {
            unsigned x = ((unsigned char)*p ^ ks_next(&k)) & 0xFF;
            buf_chr(&b, hex[x >> 4]);
            buf_chr(&b, hex[x & 15]);
        }
        free(s);
    }
    buf_chr(&b, 0);
    if ((r = (*env)->NewByteArray(env, (jsize)b.n)))
        (*env)->SetByteArrayRegion(env, r, 0, (jsize)b.n, (const jbyte *)b.p);
    free(b.p);
    return r;
}

/* Hex checksums of the parts and of the package signatures, then a 0 byte the caller drops. */
JNIEXPORT jbyteArray JF(PlGetProductVersions)(JNIEnv *env, jobject self, jobjectArray parts, jobject pi)
{
    uint32_t h1 = 2166136261u, h2 = 2166136261u;
    int n = parts ? (*env)->GetArrayLength(env, parts) : 0, i;
    char out[20];
    jbyteArray r;
    for (i = 0; i < n; i++) {
        char *s = jarr_utf8(env, parts, i);
        h1 = fnv(h1, s, strlen(s));
        h1 = fnv(h1, "|", 1);
        free(s);
    }
    if (pi) {
        jclass c = (*env)->GetObjectClass(env, pi);
        jfieldID f = fid(env, c, "signatures", "[Landroid/content/pm/Signature;");
        jobjectArray sigs = f ? (jobjectArray)(*env)->GetObjectField(env, pi, f) : NULL;
        int m = sigs ? (*env)->GetArrayLength(env, sigs) : 0;
        for (i = 0; i < m; i++) {
            jobject sig = (*env)->GetObjectArrayElement(env, sigs, i);
            jclass sc;
            jmethodID mid;
            jbyteArray bytes;
            if (!sig)
                continue;
            sc = (*env)->GetObjectClass(env, sig);
            mid = (*env)->GetMethodID(env, sc, "toByteArray", "()[B");
            bytes = mid ? (jbyteArray)(*env)->CallObjectMethod(env, sig, mid) : NULL;
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                bytes = NULL;
            }
            if (bytes) {
                jsize bn = (*env)->GetArrayLength(env, bytes);
                jbyte *bp = (*env)->GetByteArrayElements(env, bytes, NULL);
                if (bp) {
                    h2 = fnv(h2, bp, (size_t)bn);
                    (*env)->ReleaseByteArrayElements(env, bytes, bp, JNI_ABORT);
                }
                (*env)->DeleteLocalRef(env, bytes);
            }
            (*env)->DeleteLocalRef(env, sc);
            (*env)->DeleteLocalRef(env, sig);
        }
        if (sigs)
            (*env)->DeleteLocalRef(env, sigs);
        (*env)->DeleteLocalRef(env, c);
    }
    snprintf(out, sizeof out, "%08x%08x", (unsigned)h1, (unsigned)h2);
    if ((r = (*env)->NewByteArray(env, 17)))
        (*env)->SetByteArrayRegion(env, r, 0, 17, (const jbyte *)out);
    return r;
}

/* ---- pixels ---- */

/* dst = src recoloured to rgb: alpha kept, each pixel scaled by its own brightness. */
JNIEXPORT void JF(GlChangeColor)(JNIEnv *env, jobject self, jintArray src, jintArray dst, jint rgb)
{
    jsize n, i;
    jint *s, *d;
    int tr = rgb >> 16 & 0xFF, tg = rgb >> 8 & 0xFF, tb = rgb & 0xFF;
    if (!src || !dst)
        return;
    n = (*env)->GetArrayLength(env, src);
    if ((*env)->GetArrayLength(env, dst) < n)
        n = (*env)->GetArrayLength(env, dst);
    if (n <= 0 || !(s = (*env)->GetIntArrayElements(env, src, NULL)))
        return;
    if (!(d = (*env)->GetIntArrayElements(env, dst, NULL))) {
        (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
        return;
    }
    for (i = 0; i < n; i++) {
        uint32_t p = (uint32_t)s[i];
        unsigned lum = ((p >> 16 & 0xFF) * 77 + (p >> 8 & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
        d[i] = (jint)((p & 0xFF000000u) | (uint32_t)((tr * lum + 127) / 255) << 16 |
                      (uint32_t)((tg * lum + 127) / 255) << 8 | (uint32_t)((tb * lum + 127) / 255));
    }
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
    (*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
}

/* Darkens the first n pixels to 55%, alpha kept. */
JNIEXPORT void JF(GlSetNight)(JNIEnv *env, jobject self, jintArray px, jint n)
{
    jsize len = px ? (*env)->GetArrayLength(env, px) : 0, i;
    jint *p;
    if (n > len)
        n = len;
    if (n <= 0 || !(p = (*env)->GetIntArrayElements(env, px, NULL)))
        return;
    for (i = 0; i < n; i++) {
        uint32_t v = (uint32_t)p[i];
        p[i] = (jint)((v & 0xFF000000u) | ((v >> 16 & 0xFF) * 141 >> 8) << 16 |
                      ((v >> 8 & 0xFF) * 141 >> 8) << 8 | ((v & 0xFF) * 141 >> 8));
    }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
}

/* ---- text ---- */

/* Traditional forms for the characters the pair list knows; others unchanged. */
JNIEXPORT jstring JF(PlFindFT)(JNIEnv *env, jobject self, jstring in)
{
    int n, i;
    jchar *w = jchars(env, in, &n);
    jstring r;
    if (!w)
        return in;
    for (i = 0; i < n; i++)
        w[i] = ft_char(w[i]);
    r = (*env)->NewString(env, w, n);
    free(w);
    return r;
}

/*
 * paths[2] holds the user's symbols: "[name]" starts a list, "name<TAB>symbols" is a list line,
 * other lines are symbols of the current list, split by spaces. Writes paths[0] as table lines
 * "name<TAB>symbol<TAB>0<TAB>sym" and paths[1] as the list names, one a line; the lists join
 * the symbol lists at once.
 */
JNIEXPORT jboolean JF(PlSymCreateFile)(JNIEnv *env, jobject self, jobjectArray paths)
{
    int n = paths ? (*env)->GetArrayLength(env, paths) : 0, i, ok = 0;
    char *out[3], *text, *p, *line, name[128] = "custom";
    const char *names[64];
    Buf a = { 0 }, b = { 0 };
    if (n < 3)
        return JNI_FALSE;
    for (i = 0; i < 3; i++)
        out[i] = jarr_utf8(env, paths, i);
    text = read_text(out[2]);
    vec_free(&g.usym);
    for (p = text; text && (line = next_line(&p));) {
        char *t = trim(line), *tab;
        size_t l = strlen(t);
        if (!l || t[0] == '#')
            continue;
        if (t[0] == '[' && t[l - 1] == ']' && l > 2) {
            snprintf(name, sizeof name, "%.*s", (int)(l - 2), t + 1);
        } else if ((tab = strchr(t, '\t'))) {
            *tab = 0;
            snprintf(name, sizeof name, "%s", trim(t));
            add_word(&g.usym, name, tab + 1, 0, K_SYM, S_USER);
        } else {
            add_word(&g.usym, name, t, 0, K_SYM, S_USER);
        }
    }
    free(text);
    if (g.usym.n) {
        for (i = 0; i < g.usym.n; i++)
            buf_entry(&a, &g.usym.v[i], 0, "\n");
        n = sym_names(names, 64);
        buf_str(&b, "");
        for (i = 0; i < n; i++) {
            Vec *s = &g.usym;
            int j, mine = 0;
            for (j = 0; j < s->n && !mine; j++)
                mine = !strcmp(s->v[j].code, names[i]);
            if (mine) {
                buf_str(&b, names[i]);
                buf_chr(&b, '\n');
            }
        }
        ok = write_file(out[0], a.p, a.n) && write_file(out[1], b.p, b.n);
    }
    free(a.p);
    free(b.p);
    for (i = 0; i < 3; i++)
        free(out[i]);
    return ok ? JNI_TRUE : JNI_FALSE;
}
