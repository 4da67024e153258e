/*
 * libtswipe: the native side of Native.java.
 *
 * Text helpers (uc*, is*Char, db*Is*), one dictionary store per language (db*), the on-screen key
 * map with swipe matching and typing suggestions (os*), the hardware key map (hw*), geometry, a
 * handwriting stand-in and the licence functions. Only the functions the Java code calls are here;
 * a JVM links native methods lazily, so the others are never looked up.
 *
 * Strings are handled as the UTF-16 code units Java holds. A null jstring gives false, null or 0.
 * Languages and dbs are numbered 1 en, 2 th, 3 ja, 4 es, 5 pl, 6 zh.
 * Plain C with no libm: the few square roots and arc tangents are worked out here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "com_lantarix_android_tswipepro_Native.h"

#define FN(type, name) JNIEXPORT type JNICALL Java_com_lantarix_android_tswipepro_Native_##name
#define ENV JNIEnv *env, jclass cls

/* One lock around the stores, key maps and search state: the preview match runs on another thread. */
static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mutex)
#define UNLOCK pthread_mutex_unlock(&mutex)

/* ---------------------------------------------------------------------------------------------
 * Java strings
 * ------------------------------------------------------------------------------------------- */

typedef struct { jchar *s; int n; } Str;  /* s is NULL for a null jstring, else s[n] == 0 */

static Str str_get(JNIEnv *env, jstring js)
{
    Str r = { NULL, 0 };
    if (js == NULL) return r;
    r.n = (*env)->GetStringLength(env, js);
    r.s = malloc((r.n + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, js, 0, r.n, r.s);
    r.s[r.n] = 0;
    return r;
}

static jstring str_new(JNIEnv *env, const jchar *s, int n)
{
    return s ? (*env)->NewString(env, s, n) : NULL;
}

static jchar *str_dup(const jchar *s, int n)
{
    jchar *r = malloc((n + 1) * sizeof(jchar));
    memcpy(r, s, n * sizeof(jchar));
    r[n] = 0;
    return r;
}

static int str_cmp(const jchar *a, int na, const jchar *b, int nb)
{
    int i, n = na < nb ? na : nb;
    for (i = 0; i < n; i++)
        if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return na - nb;
}

/* ---------------------------------------------------------------------------------------------
 * Unicode: case, base characters, scripts
 * ------------------------------------------------------------------------------------------- */

/* Upper-case ranges and the offset to their lower case. With step 2 only lo, lo+2, ... are upper
 * case, each followed by its lower case. Covers Latin-1, Latin Extended-A and Additional, Greek,
 * Cyrillic and full-width Latin; every mapping keeps the length. */
static const struct { jchar lo, hi; short delta; unsigned char step; } CASES[] = {
    { 0x41, 0x5A, 32, 1 }, { 0xC0, 0xD6, 32, 1 }, { 0xD8, 0xDE, 32, 1 }, { 0x100, 0x12E, 1, 2 },
    { 0x132, 0x136, 1, 2 }, { 0x139, 0x147, 1, 2 }, { 0x14A, 0x176, 1, 2 }, { 0x178, 0x178, -121, 1 },
    { 0x179, 0x17D, 1, 2 }, { 0x386, 0x386, 38, 1 }, { 0x388, 0x38A, 37, 1 }, { 0x38C, 0x38C, 64, 1 },
    { 0x38E, 0x38F, 63, 1 }, { 0x391, 0x3A1, 32, 1 }, { 0x3A3, 0x3AB, 32, 1 }, { 0x400, 0x40F, 80, 1 },
    { 0x410, 0x42F, 32, 1 }, { 0x460, 0x480, 1, 2 }, { 0x48A, 0x4BE, 1, 2 }, { 0x1E00, 0x1E94, 1, 2 },
    { 0x1EA0, 0x1EFE, 1, 2 }, { 0xFF21, 0xFF3A, 32, 1 },
};
#define NCASES (int)(sizeof CASES / sizeof CASES[0])

static jchar uc_lower(jchar c)
{
    int i;
    if (c < 0x80) return c >= 'A' && c <= 'Z' ? c + 32 : c;
    if (c == 0x130) return 'i';
    for (i = 0; i < NCASES; i++)
        if (c >= CASES[i].lo && c <= CASES[i].hi && (c - CASES[i].lo) % CASES[i].step == 0)
            return (jchar)(c + CASES[i].delta);
    return c;
}

static jchar uc_upper(jchar c)
{
    int i, u;
    if (c < 0x80) return c >= 'a' && c <= 'z' ? c - 32 : c;
    switch (c) {
    case 0xB5: return 0x39C;
    case 0x131: return 'I';
    case 0x17F: return 'S';
    case 0x3C2: return 0x3A3;
    }
    for (i = 0; i < NCASES; i++) {
        u = c - CASES[i].delta;
        if (u >= CASES[i].lo && u <= CASES[i].hi && (u - CASES[i].lo) % CASES[i].step == 0)
            return (jchar)u;
    }
    return c;
}

static int is_upper(jchar c) { return uc_lower(c) != c; }
static int is_lower(jchar c) { return uc_upper(c) != c || c == 0xDF || c == 0x138 || c == 0x149; }
static jchar uc_invert(jchar c) { return is_upper(c) ? uc_lower(c) : uc_upper(c); }

/* Base letters of U+00C0-00FF and U+0100-017F, '*' where the letter has none (Æ, ×, ß, Ĳ, Œ, ...). */
static const char BASE_L1[] = "AAAAAA*CEEEEIIIIDNOOOOO*OUUUUY**aaaaaa*ceeeeiiiidnooooo*ouuuuy*y";
static const char BASE_XA[] = "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIi**JjKk*LlLlLlL"
                              "lLlNnNnNnn**OoOoOo**RrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzs";
_Static_assert(sizeof BASE_L1 == 65 && sizeof BASE_XA == 129, "base tables");

/* The letter without its accent, keeping the case: é -> e, Ñ -> N, ł -> l. */
static jchar uc_base(jchar c)
{
    char b = 0;
    if (c >= 0xC0 && c <= 0xFF) b = BASE_L1[c - 0xC0];
    else if (c >= 0x100 && c <= 0x17F) b = BASE_XA[c - 0x100];
    return b && b != '*' ? (jchar)b : c;
}

/* The form words and keys are compared in: lower case, no accents. */
static jchar fold(jchar c) { return c < 0x80 ? uc_lower(c) : uc_lower(uc_base(c)); }

static int is_thai(jchar c) { return c >= 0x0E00 && c <= 0x0E7F; }
static int is_kana(jchar c) { return (c >= 0x3040 && c <= 0x30FF) || (c >= 0x31F0 && c <= 0x31FF) || (c >= 0xFF66 && c <= 0xFF9F); }
static int is_cjk(jchar c) { return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF); }
static int is_hangul(jchar c) { return (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F) || (c >= 0xAC00 && c <= 0xD7AF); }

static int is_latin(jchar c)
{
    if (c < 0x80) return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    return (c >= 0xC0 && c <= 0x24F && c != 0xD7 && c != 0xF7) || (c >= 0x1E00 && c <= 0x1EFF)
        || (c >= 0xFF21 && c <= 0xFF3A) || (c >= 0xFF41 && c <= 0xFF5A);
}

/* Thai letters: consonants, vowels, tone and other marks, but not ฿ or the digits. */
static int is_thai_letter(jchar c) { return (c >= 0x0E01 && c <= 0x0E3A) || (c >= 0x0E40 && c <= 0x0E4E); }
static int is_asian(jchar c) { return is_thai_letter(c) || is_kana(c) || is_cjk(c) || is_hangul(c); }

static int is_letter(jchar c)
{
    return is_latin(c) || is_asian(c)
        || (c >= 0x386 && c <= 0x3FF && c != 0x387)                  /* Greek */
        || (c >= 0x400 && c <= 0x52F && (c < 0x482 || c > 0x489))    /* Cyrillic */
        || (c >= 0x5D0 && c <= 0x5EA) || (c >= 0x620 && c <= 0x64A); /* Hebrew, Arabic */
}

static int is_digit(jchar c) { return (c >= '0' && c <= '9') || (c >= 0x0E50 && c <= 0x0E59) || (c >= 0xFF10 && c <= 0xFF19); }
static int is_letter_or_digit(jchar c) { return is_letter(c) || is_digit(c); }

static int is_space_ctrl(jchar c)
{
    return c <= 0x20 || (c >= 0x7F && c <= 0xA0) || c == 0x1680 || (c >= 0x2000 && c <= 0x200B)
        || c == 0x2028 || c == 0x2029 || c == 0x202F || c == 0x205F || c == 0x3000 || c == 0xFEFF;
}

/* Thai rules. Following vowels, above and below vowels, tone marks and the signs ฯ, ๅ, ๆ, ์ lean
 * on the letter before them, so they never start a word; the leading vowels เ แ โ ใ ไ come before
 * their consonant, so they never end one. */
static int thai_no_start(jchar c) { return (c >= 0x0E2F && c <= 0x0E3A) || (c >= 0x0E45 && c <= 0x0E4E); }
static int thai_no_end(jchar c) { return c >= 0x0E40 && c <= 0x0E44; }
static int is_first_char(jchar c) { return is_letter_or_digit(c) && !thai_no_start(c); }
static int is_last_char(jchar c) { return is_letter_or_digit(c) && !thai_no_end(c); }

static int in_set(jchar c, const char *set) { return c > 0 && c < 0x80 && strchr(set, (char)c) != NULL; }

static int is_separator(jchar c)
{
    return is_space_ctrl(c) || in_set(c, ".,;:!?\"()[]{}<>/") || c == 0x2026 || c == 0x3001 || c == 0x3002
        || c == 0xFF01 || c == 0xFF0C || c == 0xFF0E || c == 0xFF1F || c == 0x0E5A || c == 0x0E5B;
}

/* ---------------------------------------------------------------------------------------------
 * Kana voicing marks: the decomposed form writes が as か + U+3099 (and ぱ as は + U+309A), as
 * version 2 (ja) dictionaries store words; composing joins them again, also from the spacing
 * marks ゛ ゜ a kana keyboard types.
 * ------------------------------------------------------------------------------------------- */

/* The kana without its mark, with the mark in *mark; 0 when c carries none. */
static jchar kana_split(jchar c, jchar *mark)
{
    jchar h = c >= 0x30A1 && c <= 0x30F6 ? c - 0x60 : c;  /* katakana on the hiragana positions */
    *mark = 0x3099;
    if ((h >= 0x304C && h <= 0x3062 && !(h & 1)) || h == 0x3065 || h == 0x3067 || h == 0x3069) return c - 1;
    if (h >= 0x3070 && h <= 0x307D && (h - 0x306F) % 3) {
        if ((h - 0x306F) % 3 == 2) { *mark = 0x309A; return c - 2; }
        return c - 1;
    }
    if (h == 0x3094) return c - 0x4E;
    return 0;
}

static jchar kana_join(jchar c, jchar mark)
{
    jchar m, v, b;
    if (mark == 0x309B) mark = 0x3099;
    if (mark == 0x309C) mark = 0x309A;
    if (mark != 0x3099 && mark != 0x309A) return 0;
    v = c == 0x3046 || c == 0x30A6 ? c + 0x4E : c + (mark == 0x3099 ? 1 : 2);
    b = kana_split(v, &m);
    return b && b == c && m == mark ? v : 0;
}

/* ---------------------------------------------------------------------------------------------
 * Character and word tests
 * ------------------------------------------------------------------------------------------- */

typedef int (*CharTest)(jchar);

/* Non-empty and every char passes. */
static jboolean all_chars(JNIEnv *env, jstring js, CharTest t)
{
    Str s = str_get(env, js);
    int i, ok = s.n > 0;
    for (i = 0; ok && i < s.n; i++) ok = t(s.s[i]);
    free(s.s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Has letters and every letter passes; other chars are ignored. */
static jboolean all_letters(JNIEnv *env, jstring js, CharTest t)
{
    Str s = str_get(env, js);
    int i, letters = 0, ok = 1;
    for (i = 0; ok && i < s.n; i++)
        if (is_letter(s.s[i])) { letters++; ok = t(s.s[i]); }
    free(s.s);
    return ok && letters ? JNI_TRUE : JNI_FALSE;
}

static jstring map_chars(JNIEnv *env, jstring js, jchar (*f)(jchar))
{
    Str s = str_get(env, js);
    jstring r;
    int i;
    for (i = 0; i < s.n; i++) s.s[i] = f(s.s[i]);
    r = str_new(env, s.s, s.n);
    free(s.s);
    return r;
}

/* want 'U': all cased letters are upper case; 'L': all are lower case; 'C': the first is upper case
 * and the rest lower. False when there is no cased letter. */
static jboolean word_case(JNIEnv *env, jstring js, char want)
{
    Str s = str_get(env, js);
    int i, upper = 0, lower = 0, first = 0;
    for (i = 0; i < s.n; i++) {
        if (is_upper(s.s[i])) { if (!upper && !lower) first = 1; upper++; }
        else if (is_lower(s.s[i])) lower++;
    }
    free(s.s);
    if (want == 'U') return upper && !lower;
    if (want == 'L') return lower && !upper;
    return first && upper == 1;
}

/* ASCII letters, with apostrophes allowed. */
static jboolean is_en_word(JNIEnv *env, jstring js)
{
    Str s = str_get(env, js);
    int i, letters = 0, ok = 1;
    for (i = 0; ok && i < s.n; i++) {
        ok = s.s[i] == '\'' || (s.s[i] < 0x80 && is_latin(s.s[i]));
        letters += s.s[i] != '\'';
    }
    free(s.s);
    return ok && letters;
}

FN(jboolean, ucIsLatinAlphabet)(ENV, jchar c) { return is_latin(c); }
FN(jboolean, ucIsLatinAlphabetWord)(ENV, jstring w) { return all_chars(env, w, is_latin); }
FN(jboolean, ucIsAlphabet)(ENV, jchar c) { return is_letter(c); }
FN(jboolean, ucIsAlphabetOrDigit)(ENV, jchar c) { return is_letter_or_digit(c); }
FN(jboolean, ucIsDigit)(ENV, jchar c) { return is_digit(c); }
FN(jboolean, ucIsDigitWord)(ENV, jstring w) { return all_chars(env, w, is_digit); }
FN(jboolean, ucIsSpaceOrControl)(ENV, jchar c) { return is_space_ctrl(c); }
FN(jboolean, ucIsUpperCaseWord)(ENV, jstring w) { return word_case(env, w, 'U'); }
FN(jboolean, ucIsLowerCaseWord)(ENV, jstring w) { return word_case(env, w, 'L'); }
FN(jboolean, ucIsCapitalizeWord)(ENV, jstring w) { return word_case(env, w, 'C'); }
FN(jstring, ucToUpperCaseWord)(ENV, jstring w) { return map_chars(env, w, uc_upper); }
FN(jstring, ucToLowerCaseWord)(ENV, jstring w) { return map_chars(env, w, uc_lower); }
FN(jstring, ucToInvertCaseWord)(ENV, jstring w) { return map_chars(env, w, uc_invert); }
FN(jstring, ucToBaseWord)(ENV, jstring w) { return map_chars(env, w, uc_base); }
FN(jchar, ucToUpperCase)(ENV, jchar c) { return uc_upper(c); }
FN(jchar, ucToLowerCase)(ENV, jchar c) { return uc_lower(c); }
FN(jchar, ucToInvertCase)(ENV, jchar c) { return uc_invert(c); }

/* Upper-cases the first letter and leaves the rest as it is, so "iPhone" or a sentence keep theirs. */
FN(jstring, ucToCapitalizeWord)(ENV, jstring w)
{
    Str s = str_get(env, w);
    jstring r;
    int i;
    for (i = 0; i < s.n; i++)
        if (is_letter(s.s[i])) { s.s[i] = uc_upper(s.s[i]); break; }
    r = str_new(env, s.s, s.n);
    free(s.s);
    return r;
}

FN(jstring, ucCompositeWord)(ENV, jstring w)
{
    Str s = str_get(env, w);
    jstring r;
    int i, n = 0;
    jchar v;
    for (i = 0; i < s.n; i++) {
        if (i + 1 < s.n && (v = kana_join(s.s[i], s.s[i + 1])) != 0) { s.s[n++] = v; i++; }
        else s.s[n++] = s.s[i];
    }
    r = str_new(env, s.s, n);
    free(s.s);
    return r;
}

FN(jstring, ucDecompositeWord)(ENV, jstring w)
{
    Str s = str_get(env, w);
    jchar *out, base, mark;
    jstring r;
    int i, n = 0;
    if (!s.s) return NULL;
    out = malloc((2 * s.n + 1) * sizeof(jchar));
    for (i = 0; i < s.n; i++) {
        if ((base = kana_split(s.s[i], &mark)) != 0) { out[n++] = base; out[n++] = mark; }
        else out[n++] = s.s[i];
    }
    r = str_new(env, out, n);
    free(out);
    free(s.s);
    return r;
}

/* Length of the common start of the two words. */
FN(jint, ucCountDuplicateLeft)(ENV, jstring a, jstring b)
{
    Str x = str_get(env, a), y = str_get(env, b);
    int i = 0;
    while (i < x.n && i < y.n && uc_lower(x.s[i]) == uc_lower(y.s[i])) i++;
    free(x.s);
    free(y.s);
    return i;
}

/* How many chars of a are also in b, each char of b counted once. */
FN(jint, ucCountDuplicate)(ENV, jstring a, jstring b)
{
    Str x = str_get(env, a), y = str_get(env, b);
    int i, j, count = 0;
    for (i = 0; i < x.n; i++)
        for (j = 0; j < y.n; j++)
            if (y.s[j] && uc_lower(y.s[j]) == uc_lower(x.s[i])) { y.s[j] = 0; count++; break; }
    free(x.s);
    free(y.s);
    return count;
}

FN(jboolean, isFirstChar)(ENV, jchar c) { return is_first_char(c); }
FN(jboolean, isLastChar)(ENV, jchar c) { return is_last_char(c); }
FN(jboolean, isSeparatorChar)(ENV, jchar c) { return is_separator(c); }

/* No automatic space after opening brackets and quotes, symbols that join, or a space. */
FN(jboolean, isNoSpaceAfterChar)(ENV, jchar c)
{
    return is_space_ctrl(c) || in_set(c, "([{<\"'@#$/\\-_+=&*~^`") || c == 0xA1 || c == 0xBF
        || c == 0x2018 || c == 0x201C;
}

/* Only the end of a sentence or a new line makes the next letter a capital. */
FN(jboolean, isNoCapsAfterChar)(ENV, jchar c)
{
    return !(in_set(c, ".!?\n\r") || c == 0x3002 || c == 0xFF01 || c == 0xFF1F);
}

FN(jboolean, isURLSpecialChar)(ENV, jchar c) { return in_set(c, "./:@-_~?=&#%+"); }

FN(jboolean, dbIsTH)(ENV, jchar c) { return is_thai(c); }
FN(jboolean, dbIsJA)(ENV, jchar c) { return is_kana(c); }
FN(jboolean, dbIsZH)(ENV, jchar c) { return is_cjk(c); }
FN(jboolean, dbIsTHWord)(ENV, jstring w) { return all_chars(env, w, is_thai); }
FN(jboolean, dbIsENWord)(ENV, jstring w) { return is_en_word(env, w); }
FN(jboolean, dbIsLatinWord)(ENV, jstring w) { return all_letters(env, w, is_latin); }
FN(jboolean, dbIsAsianWord)(ENV, jstring w) { return all_letters(env, w, is_asian); }

/* ---------------------------------------------------------------------------------------------
 * Dictionary stores, one per db 1..6. The entries are kept sorted by word (UTF-16 code units),
 * then second form, so the words sharing a start lie together.
 *
 * File tswipe_<code>.db in the folder the Java side gives, UTF-8 text:
 *   #tswipe-db 1                      first line; 2 for a dictionary with second forms (ja, zh)
 *   word<TAB>freq[<TAB>u]             version 1; "u" marks a user word
 *   word<TAB>wordV2<TAB>freq[<TAB>u]  version 2; wordV2 may be empty
 * Blank lines and lines starting with '#' are skipped. Temporary words (contacts) are never written.
 * ------------------------------------------------------------------------------------------- */

#define F_USER 1
#define F_TEMP 2

typedef struct {
    jchar *w, *v2;  /* word in lower case and second form or NULL, both NUL-terminated */
    int n, n2, freq, flags, tag;
} Entry;

typedef struct {
    int init, version;
    Entry *e;
    int ne, cap, ntemp;
    int found;              /* entry found last by any search, or -1 */
    int wo, user;           /* positions of the Wo and User iterations */
    jchar c1, c2;
    int minl, maxl;
} Dict;

static Dict dicts[7];
static int last_db = 1;
static int epoch;           /* bumped on every change, so stale search results are dropped */
static const char *CODES[7] = { "", "en", "th", "ja", "es", "pl", "zh" };

static Dict *dict(int db)
{
    if (db < 1 || db > 6) return NULL;
    last_db = db;
    return &dicts[db];
}

static Dict *dict_ready(int db)
{
    Dict *d = dict(db);
    return d && d->init ? d : NULL;
}

static int default_version(int db) { return db == 3 || db == 6 ? 2 : 1; }

static void dict_free(Dict *d)
{
    int i;
    for (i = 0; i < d->ne; i++) { free(d->e[i].w); free(d->e[i].v2); }
    free(d->e);
    memset(d, 0, sizeof *d);
    d->found = -1;
    epoch++;
}

static int entry_cmp(const Entry *a, const jchar *w, int n, const jchar *v2, int n2)
{
    int r = str_cmp(a->w, a->n, w, n);
    if (r) return r;
    if (!a->v2 || !v2) return (a->v2 != NULL) - (v2 != NULL);
    return str_cmp(a->v2, a->n2, v2, n2);
}

static int entry_qcmp(const void *a, const void *b)
{
    const Entry *y = b;
    return entry_cmp(a, y->w, y->n, y->v2, y->n2);
}

/* First entry not below (w, v2); with v2 NULL that is the first entry of word w, if any. */
static int lower_bound(const Dict *d, const jchar *w, int n, const jchar *v2, int n2)
{
    int lo = 0, hi = d->ne, m;
    while (lo < hi) {
        m = (lo + hi) / 2;
        if (entry_cmp(&d->e[m], w, n, v2, n2) < 0) lo = m + 1; else hi = m;
    }
    return lo;
}

static int has_word(const Dict *d, int pos, const jchar *w, int n)
{
    return pos < d->ne && !str_cmp(d->e[pos].w, d->e[pos].n, w, n);
}

static void dict_insert(Dict *d, int pos, const jchar *w, int n, const jchar *v2, int n2, int freq, int flags, int tag)
{
    Entry *e;
    if (d->ne == d->cap) {
        d->cap = d->cap ? d->cap * 2 : 1024;
        d->e = realloc(d->e, d->cap * sizeof(Entry));
    }
    memmove(d->e + pos + 1, d->e + pos, (d->ne - pos) * sizeof(Entry));
    e = &d->e[pos];
    e->w = str_dup(w, n);
    e->n = n;
    e->v2 = v2 && n2 > 0 ? str_dup(v2, n2) : NULL;
    e->n2 = e->v2 ? n2 : 0;
    e->freq = freq;
    e->flags = flags;
    e->tag = tag;
    d->ne++;
    if (flags & F_TEMP) d->ntemp++;
    d->found = -1;
    d->wo = d->user = d->ne;
    epoch++;
}

typedef int (*EntryTest)(const Entry *e, const void *arg);

/* Drops the entries that pass the test; returns how many went. */
static int dict_remove(Dict *d, EntryTest t, const void *arg)
{
    int i, n = 0;
    for (i = 0; i < d->ne; i++) {
        if (t(&d->e[i], arg)) {
            if (d->e[i].flags & F_TEMP) d->ntemp--;
            free(d->e[i].w);
            free(d->e[i].v2);
        } else d->e[n++] = d->e[i];
    }
    i = d->ne - n;
    d->ne = n;
    d->found = -1;
    d->wo = d->user = d->ne;
    epoch++;
    return i;
}

static int utf8_decode(const char *p, int len, jchar *out)
{
    const unsigned char *s = (const unsigned char *)p;
    int i = 0, n = 0;
    unsigned c;
    while (i < len) {
        c = s[i++];
        if (c >= 0xF0 && i + 2 < len) {
            c = ((c & 7) << 18) | ((s[i] & 0x3F) << 12) | ((s[i + 1] & 0x3F) << 6) | (s[i + 2] & 0x3F);
            i += 3;
            c -= 0x10000;
            out[n++] = (jchar)(0xD800 + (c >> 10));
            c = 0xDC00 + (c & 0x3FF);
        } else if (c >= 0xE0 && i + 1 < len) {
            c = ((c & 0x0F) << 12) | ((s[i] & 0x3F) << 6) | (s[i + 1] & 0x3F);
            i += 2;
        } else if (c >= 0xC0 && i < len) {
            c = ((c & 0x1F) << 6) | (s[i++] & 0x3F);
        }
        out[n++] = (jchar)c;
    }
    return n;
}

static void utf8_write(FILE *f, const jchar *s, int n)
{
    int i;
    unsigned c;
    for (i = 0; i < n; i++) {
        c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        if (c < 0x80) fputc(c, f);
        else if (c < 0x800) { fputc(0xC0 | c >> 6, f); fputc(0x80 | (c & 0x3F), f); }
        else if (c < 0x10000) { fputc(0xE0 | c >> 12, f); fputc(0x80 | (c >> 6 & 0x3F), f); fputc(0x80 | (c & 0x3F), f); }
        else {
            fputc(0xF0 | c >> 18, f); fputc(0x80 | (c >> 12 & 0x3F), f);
            fputc(0x80 | (c >> 6 & 0x3F), f); fputc(0x80 | (c & 0x3F), f);
        }
    }
}

/* <folder>/tswipe_<code>.db; the folder may or may not end in '/'. */
static char *db_path(JNIEnv *env, jstring folder, int db)
{
    const char *f = (*env)->GetStringUTFChars(env, folder, NULL);
    size_t n = strlen(f);
    char *p = malloc(n + 32);
    sprintf(p, "%s%stswipe_%s.db", f, n && f[n - 1] != '/' ? "/" : "", CODES[db]);
    (*env)->ReleaseStringUTFChars(env, folder, f);
    return p;
}

static int dict_load(Dict *d, const char *path)
{
    FILE *f = fopen(path, "rb");
    char *buf, *line, *next, *field[4];
    jchar *w, *v2;
    long size;
    int i, nf, n, n2;
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    buf = malloc(size + 1);
    size = (long)fread(buf, 1, size, f);
    fclose(f);
    buf[size] = 0;
    if (strncmp(buf, "#tswipe-db ", 11) || (buf[11] != '1' && buf[11] != '2')) { free(buf); return 0; }
    d->version = buf[11] - '0';
    w = malloc((size + 1) * sizeof(jchar));
    v2 = malloc((size + 1) * sizeof(jchar));
    for (line = buf; line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        n = (int)strlen(line);
        if (n && line[n - 1] == '\r') line[--n] = 0;
        if (!n || line[0] == '#') continue;
        for (nf = 1, field[0] = line; nf < 4 && (field[nf] = strchr(field[nf - 1], '\t')) != NULL; nf++)
            *field[nf]++ = 0;
        if (nf < (d->version == 2 ? 3 : 2)) continue;
        n = utf8_decode(field[0], (int)strlen(field[0]), w);
        if (!n) continue;
        for (i = 0; i < n; i++) w[i] = uc_lower(w[i]);
        n2 = d->version == 2 ? utf8_decode(field[1], (int)strlen(field[1]), v2) : 0;
        i = d->version == 2 ? 2 : 1;
        dict_insert(d, d->ne, w, n, v2, n2, atoi(field[i]), i + 1 < nf && field[i + 1][0] == 'u' ? F_USER : 0, 0);
    }
    free(w);
    free(v2);
    free(buf);
    /* Sort, and merge repeated entries into the first. */
    qsort(d->e, d->ne, sizeof(Entry), entry_qcmp);
    for (i = 1, n = d->ne ? 1 : 0; i < d->ne; i++) {
        Entry *a = &d->e[n - 1], *b = &d->e[i];
        if (!entry_cmp(a, b->w, b->n, b->v2, b->n2)) {
            if (b->freq > a->freq) a->freq = b->freq;
            a->flags |= b->flags;
            free(b->w);
            free(b->v2);
        } else d->e[n++] = *b;
    }
    d->ne = n;
    d->wo = d->user = n;
    return 1;
}

static int dict_save(Dict *d, const char *path)
{
    size_t n = strlen(path);
    char *tmp = malloc(n + 5);
    FILE *f;
    int i, ok;
    Entry *e;
    sprintf(tmp, "%s.tmp", path);
    f = fopen(tmp, "wb");
    if (!f) { free(tmp); return 0; }
    fprintf(f, "#tswipe-db %d\n", d->version);
    for (i = 0; i < d->ne; i++) {
        e = &d->e[i];
        if (e->flags & F_TEMP) continue;
        utf8_write(f, e->w, e->n);
        fputc('\t', f);
        if (d->version == 2) { utf8_write(f, e->v2, e->n2); fputc('\t', f); }
        fprintf(f, "%d%s\n", e->freq, e->flags & F_USER ? "\tu" : "");
    }
    ok = fclose(f) == 0 && rename(tmp, path) == 0;
    free(tmp);
    return ok;
}

FN(jboolean, dbInit)(ENV, jint db)
{
    Dict *d;
    LOCK;
    d = dict(db);
    if (d) {
        dict_free(d);
        d->init = 1;
        d->version = default_version(db);
    }
    UNLOCK;
    return d != NULL;
}

FN(jboolean, dbRead)(ENV, jstring folder, jint db)
{
    Dict *d;
    char *path;
    int ok = 0;
    if (!folder) return JNI_FALSE;
    LOCK;
    if ((d = dict(db)) != NULL) {
        dict_free(d);
        d->init = 1;
        path = db_path(env, folder, db);
        ok = dict_load(d, path);
        free(path);
        if (!ok) dict_free(d);
    }
    UNLOCK;
    return ok;
}

FN(jboolean, dbWrite)(ENV, jstring folder, jint db)
{
    Dict *d;
    char *path;
    int ok = 0;
    if (!folder) return JNI_FALSE;
    LOCK;
    if ((d = dict_ready(db)) != NULL) {
        path = db_path(env, folder, db);
        ok = dict_save(d, path);
        free(path);
    }
    UNLOCK;
    return ok;
}

FN(void, dbRelease)(ENV, jint db)
{
    Dict *d;
    LOCK;
    if ((d = dict(db)) != NULL) dict_free(d);
    UNLOCK;
}

/* Main and user words; temporary words are not counted. 0 when not loaded. */
FN(jint, dbGetWordCount)(ENV, jint db)
{
    Dict *d;
    int n = 0;
    LOCK;
    if ((d = dict_ready(db)) != NULL) n = d->ne - d->ntemp;
    UNLOCK;
    return n;
}

FN(jint, dbGetVersion)(ENV, jint db)
{
    Dict *d;
    int v;
    LOCK;
    d = dict_ready(db);
    v = d ? d->version : default_version(db);
    UNLOCK;
    return v;
}

/* Storage is given to dbRead and dbWrite as a folder each time; the choice itself is not needed. */
FN(void, dbSetStorage)(ENV, jboolean internal) { }

/* Adds a user word, or makes an existing word a user word, setting its frequency when freq > 0. */
FN(jboolean, dbAddUserWord)(ENV, jint db, jstring word, jstring wordV2, jint freq)
{
    Str w = str_get(env, word), v = str_get(env, wordV2);
    Dict *d;
    int i, pos, ok = 0;
    for (i = 0; i < w.n; i++) w.s[i] = uc_lower(w.s[i]);
    LOCK;
    if ((d = dict_ready(db)) != NULL && w.n > 0) {
        if (d->version == 1) v.n = 0;  /* second forms belong to version 2 only */
        pos = lower_bound(d, w.s, w.n, v.n ? v.s : NULL, v.n);
        if (pos < d->ne && !entry_cmp(&d->e[pos], w.s, w.n, v.n ? v.s : NULL, v.n)) {
            Entry *e = &d->e[pos];
            if (e->flags & F_TEMP) d->ntemp--;
            e->flags = F_USER;
            if (freq > 0) e->freq = freq;
        } else dict_insert(d, pos, w.s, w.n, v.s, v.n, freq > 0 ? freq : 1, F_USER, 0);
        ok = 1;
    }
    UNLOCK;
    free(w.s);
    free(v.s);
    return ok;
}

typedef struct { const jchar *w, *v2; int n, n2; } WordKey;

static int entry_is_word(const Entry *e, const void *arg)
{
    const WordKey *k = arg;
    if (e->flags & F_TEMP || str_cmp(e->w, e->n, k->w, k->n)) return 0;
    return k->n2 == 0 || (e->v2 && !str_cmp(e->v2, e->n2, k->v2, k->n2));
}

static int entry_is_temp(const Entry *e, const void *arg)
{
    return e->flags & F_TEMP && e->tag == *(const int *)arg;
}

/* Removes the main or user entries of word; only the one with wordV2 when that is not empty. */
FN(jboolean, dbDeleteWord)(ENV, jint db, jstring word, jstring wordV2)
{
    Str w = str_get(env, word), v = str_get(env, wordV2);
    WordKey k = { w.s, v.s, w.n, v.n };
    Dict *d;
    int removed = 0;
    LOCK;
    if ((d = dict_ready(db)) != NULL && w.n > 0) removed = dict_remove(d, entry_is_word, &k);
    UNLOCK;
    free(w.s);
    free(v.s);
    return removed > 0;
}

/* Temporary words (contact names) are searched like the others but never written or counted. */
FN(jboolean, dbAddTempWord)(ENV, jint db, jstring word, jint freq, jint tag)
{
    Str w = str_get(env, word);
    Dict *d;
    int pos, ok = 0;
    LOCK;
    if ((d = dict_ready(db)) != NULL && w.n > 0) {
        pos = lower_bound(d, w.s, w.n, NULL, 0);
        if (!has_word(d, pos, w.s, w.n)) dict_insert(d, pos, w.s, w.n, NULL, 0, freq, F_TEMP, tag);
        ok = 1;
    }
    UNLOCK;
    free(w.s);
    return ok;
}

FN(jboolean, dbDeleteTemp)(ENV, jint db, jint tag)
{
    Dict *d;
    int removed = 0;
    LOCK;
    if ((d = dict_ready(db)) != NULL) removed = dict_remove(d, entry_is_temp, &tag);
    UNLOCK;
    return removed > 0;
}

static jstring found_word(JNIEnv *env, Dict *d, int i)
{
    d->found = i;
    return str_new(env, d->e[i].w, d->e[i].n);
}

/* Next word starting with c1 (and c2 unless 0), of minl chars or more and at most maxl unless 0. */
static jstring wo_next(JNIEnv *env, Dict *d)
{
    Entry *e;
    while (d->wo < d->ne) {
        e = &d->e[d->wo++];
        if (e->w[0] != d->c1 || (d->c2 && (e->n < 2 || e->w[1] != d->c2))) break;
        if (!(e->flags & F_TEMP) && e->n >= d->minl && (d->maxl <= 0 || e->n <= d->maxl))
            return found_word(env, d, d->wo - 1);
    }
    d->wo = d->ne;
    return NULL;
}

FN(jstring, dbFindFirstWordWo)(ENV, jint db, jchar c1, jchar c2, jint minLength, jint maxLength)
{
    Dict *d;
    jchar key[2] = { c1, c2 };
    jstring r = NULL;
    LOCK;
    if ((d = dict_ready(db)) != NULL && c1) {
        d->c1 = c1;
        d->c2 = c2;
        d->minl = minLength;
        d->maxl = maxLength;
        d->wo = lower_bound(d, key, c2 ? 2 : 1, NULL, 0);
        r = wo_next(env, d);
    }
    UNLOCK;
    return r;
}

FN(jstring, dbFindNextWordWo)(ENV, jint db)
{
    Dict *d;
    jstring r = NULL;
    LOCK;
    if ((d = dict_ready(db)) != NULL) r = wo_next(env, d);
    UNLOCK;
    return r;
}

static jstring user_next(JNIEnv *env, Dict *d)
{
    while (d->user < d->ne)
        if (d->e[d->user++].flags & F_USER) return found_word(env, d, d->user - 1);
    return NULL;
}

FN(jstring, dbFindFirstWordUser)(ENV, jint db)
{
    Dict *d;
    jstring r = NULL;
    LOCK;
    if ((d = dict_ready(db)) != NULL) { d->user = 0; r = user_next(env, d); }
    UNLOCK;
    return r;
}

FN(jstring, dbFindNextWordUser)(ENV, jint db)
{
    Dict *d;
    jstring r = NULL;
    LOCK;
    if ((d = dict_ready(db)) != NULL) r = user_next(env, d);
    UNLOCK;
    return r;
}

static Entry *found_entry(int db)
{
    Dict *d = dict_ready(db);
    return d && d->found >= 0 && d->found < d->ne ? &d->e[d->found] : NULL;
}

/* The found word as shown: version 2 words are stored decomposed and shown composed. */
FN(jstring, dbGetFoundWord)(ENV, jint db)
{
    Entry *e;
    jstring r = NULL;
    LOCK;
    if ((e = found_entry(db)) != NULL) {
        r = str_new(env, e->w, e->n);
        if (dicts[db].version == 2) r = Java_com_lantarix_android_tswipepro_Native_ucCompositeWord(env, cls, r);
    }
    UNLOCK;
    return r;
}

/* null, never "", when the word has no second form. */
FN(jstring, dbGetFoundWordV2)(ENV, jint db)
{
    Entry *e;
    jstring r = NULL;
    LOCK;
    if ((e = found_entry(db)) != NULL) r = str_new(env, e->v2, e->n2);
    UNLOCK;
    return r;
}

FN(jint, dbGetFoundWordFreq)(ENV, jint db)
{
    Entry *e;
    int f = 0;
    LOCK;
    if ((e = found_entry(db)) != NULL) f = e->freq;
    UNLOCK;
    return f;
}

FN(void, dbSetFoundWordFreq)(ENV, jint db, jint freq)
{
    Entry *e;
    LOCK;
    if ((e = found_entry(db)) != NULL) e->freq = freq > 0 ? freq : 1;
    UNLOCK;
}

/* Skip words: nothing ever adds one (no caller of dbSkipFoundWord), so the set stays empty. */
FN(jboolean, dbAllocSkipWords)(ENV) { return JNI_TRUE; }
FN(void, dbFreeSkipWords)(ENV) { }
FN(void, dbClearSkipWords)(ENV) { }

/* ---------------------------------------------------------------------------------------------
 * Word break: lengths of the words of a text, adding up to its length. Runs of one kind (Thai,
 * other letters and digits, spaces, other marks) are split apart; a Thai run is split into words
 * of the Thai dictionary (db 2) when it is loaded, only between letters where the Thai rules allow a
 * word to end and the next to start. Text not in the dictionary becomes words of its own. Mode 1
 * (WORDBREAK_COMPARE_MAX_WORD) prefers fewer, longer words; mode 0 (MIN_WORD) more, shorter ones.
 * ------------------------------------------------------------------------------------------- */

static int char_kind(jchar c)
{
    if (is_thai(c) && !is_digit(c)) return 1;
    if (is_letter_or_digit(c)) return 2;
    if (is_space_ctrl(c)) return 3;
    return 4;
}

static int thai_boundary(const jchar *s, int n, int i)
{
    return i == 0 || i == n || (is_first_char(s[i]) && is_last_char(s[i - 1]));
}

/* Splits a Thai run s[0..n) into out[] lengths; returns their number. */
static int thai_break(const jchar *s, int n, int mode, int *out)
{
    const Dict *d = dicts[2].init ? &dicts[2] : NULL;
    int *unknown = malloc((n + 1) * sizeof(int)), *words = malloc((n + 1) * sizeof(int));
    int *from = malloc((n + 1) * sizeof(int)), *known = malloc((n + 1) * sizeof(int));
    int i, j, k, cost, next, in_dict, count = 0;
    for (i = 1; i <= n; i++) unknown[i] = -1;
    unknown[0] = words[0] = 0;
    /* Best split of each start s[0..j): fewest chars outside the dictionary, then the fewest
     * (mode 1) or most (mode 0) words. A step is a dictionary word, or else one cluster up to the
     * next boundary. */
    for (i = 0; i < n; i++) {
        if (unknown[i] < 0) continue;
        for (j = i + 1, next = 1; j <= n; j++) {
            if (!thai_boundary(s, n, j)) continue;
            in_dict = d && j - i <= 40 && has_word(d, lower_bound(d, s + i, j - i, NULL, 0), s + i, j - i);
            if (in_dict || next) {
                cost = unknown[i] + (in_dict ? 0 : j - i);
                k = words[i] + 1;
                if (unknown[j] < 0 || cost < unknown[j]
                    || (cost == unknown[j] && (mode == 1 ? k < words[j] : k > words[j]))) {
                    unknown[j] = cost; words[j] = k; from[j] = i; known[j] = in_dict;
                }
            }
            next = 0;
            if (j - i > 40) break;
        }
    }
    /* Walk back from the end, joining neighbouring pieces that are not words, then reverse. */
    for (j = n, k = 1; j > 0; j = from[j]) {
        if (count && !known[j] && !k) out[count - 1] += j - from[j];
        else out[count++] = j - from[j];
        k = known[j];
    }
    for (i = 0; i < count / 2; i++) { j = out[i]; out[i] = out[count - 1 - i]; out[count - 1 - i] = j; }
    free(unknown);
    free(words);
    free(from);
    free(known);
    return count;
}

FN(jintArray, dbWordBreak)(ENV, jstring text, jint mode)
{
    Str s = str_get(env, text);
    jintArray r = NULL;
    int *out, i, j, count = 0;
    if (s.n <= 0) { free(s.s); return NULL; }
    out = malloc(s.n * sizeof(int));
    LOCK;
    for (i = 0; i < s.n; i = j) {
        for (j = i + 1; j < s.n && char_kind(s.s[j]) == char_kind(s.s[i]); j++) { }
        if (char_kind(s.s[i]) == 1) count += thai_break(s.s + i, j - i, mode, out + count);
        else out[count++] = j - i;
    }
    UNLOCK;
    r = (*env)->NewIntArray(env, count);
    if (r) (*env)->SetIntArrayRegion(env, r, 0, count, out);
    free(out);
    free(s.s);
    return r;
}

/* ---------------------------------------------------------------------------------------------
 * Maths without libm
 * ------------------------------------------------------------------------------------------- */

#define PI 3.14159265358979323846

static double xsqrt(double v)
{
    double r = v > 1 ? v : 1, p;
    int i;
    if (v <= 0) return 0;
    for (i = 0; i < 100; i++) {  /* Newton's steps fall towards the root from above */
        p = r;
        r = 0.5 * (r + v / r);
        if (r >= p) return p;
    }
    return r;
}

static double xabs(double v) { return v < 0 ? -v : v; }
static int iround(double v) { return (int)(v < 0 ? v - 0.5 : v + 0.5); }

/* Arc tangent of 0 <= t <= 1: the angle is halved twice (atan t = 2 atan(t / (1 + sqrt(1 + t*t))))
 * and the series summed. */
static double xatan(double t)
{
    double r = t / (1 + xsqrt(1 + t * t)), p, s = 0;
    int k;
    r = r / (1 + xsqrt(1 + r * r));
    for (k = 0, p = r; k < 10; k++, p *= r * r) s += (k & 1 ? -p : p) / (2 * k + 1);
    return 4 * s;
}

/* Heading of a move in degrees clockwise from north (up on the screen, where y grows downwards). */
static double heading(double dx, double dy)
{
    double east = dx, north = -dy, a;
    if (xabs(north) >= xabs(east)) a = xatan(xabs(east) / xabs(north));
    else a = PI / 2 - xatan(xabs(north) / xabs(east));
    if (north >= 0) a = east >= 0 ? a : 2 * PI - a;
    else a = east >= 0 ? PI - a : PI + a;
    a = a * 180 / PI;
    return a >= 360 ? a - 360 : a;
}

/* Direction 1..8 clockwise from north (1 N, 3 E, 5 S, 7 W), 0 for no move. */
static int direction(double dx, double dy)
{
    const double t = 0.41421356;  /* tan 22.5 degrees */
    double ax = xabs(dx), ay = xabs(dy);
    if (ax == 0 && ay == 0) return 0;
    if (ax <= ay * t) return dy < 0 ? 1 : 5;
    if (ay <= ax * t) return dx > 0 ? 3 : 7;
    if (dx > 0) return dy < 0 ? 2 : 4;
    return dy < 0 ? 8 : 6;
}

FN(jdouble, lineDistance)(ENV, jint x1, jint y1, jint x2, jint y2)
{
    double dx = x2 - x1, dy = y2 - y1;
    return xsqrt(dx * dx + dy * dy);
}

/* Heading from the first point to the second; -1 when they are the same point. */
FN(jdouble, lineDegree)(ENV, jint x1, jint y1, jint x2, jint y2)
{
    return x1 == x2 && y1 == y2 ? -1 : heading(x2 - x1, y2 - y1);
}

/* One coordinate of the point -off along the line from a towards b, where dist is the length of
 * that line: callers pass the step negated, and a step past dist goes beyond b. */
FN(jint, pointByDistance)(ENV, jint a, jint b, jdouble dist, jdouble off)
{
    return dist == 0 ? a : iround(a + (b - a) * -off / dist);
}

/* The offset that brings v up to lo, or down to hi; 0 when v is already inside. */
FN(jint, minOffset)(ENV, jint v, jint lo) { return v < lo ? lo - v : 0; }
FN(jint, maxOffset)(ENV, jint v, jint hi) { return v > hi ? hi - v : 0; }

/* ---------------------------------------------------------------------------------------------
 * On-screen key map. A key sits at x = col (+ 0.5 for a half column), y = row, in key widths.
 * ------------------------------------------------------------------------------------------- */

#define MAX_KEYS 256

typedef struct { jchar base, alt, fbase, falt; float x, y; } Key;

static Key keys[MAX_KEYS];
static int nkeys, os_layout_id, os_layout_lang, os_lang;

/* Index of the key typing c as base or alt; failing that, the one typing it without case or accent. */
static int key_index(jchar c)
{
    int i;
    jchar f;
    if (!c) return -1;
    for (i = 0; i < nkeys; i++) if (keys[i].base == c) return i;
    for (i = 0; i < nkeys; i++) if (keys[i].alt == c) return i;
    f = fold(c);
    for (i = 0; i < nkeys; i++) if (keys[i].fbase == f || keys[i].falt == f) return i;
    return -1;
}

static float key_dist(int a, int b)
{
    double dx = keys[a].x - keys[b].x, dy = keys[a].y - keys[b].y;
    return (float)xsqrt(dx * dx + dy * dy);
}

FN(void, osSetLayoutId)(ENV, jint id) { LOCK; os_layout_id = id; UNLOCK; }
FN(jint, osGetLayoutId)(ENV) { return os_layout_id; }
FN(void, osSetLayoutLanguage)(ENV, jint lang) { LOCK; os_layout_lang = lang; UNLOCK; }
FN(jint, osGetLayoutLanguage)(ENV) { return os_layout_lang; }

/* The db the os searches use: this language when loaded, else the db used last. */
FN(void, osSetLanguage)(ENV, jint lang) { LOCK; os_lang = lang; UNLOCK; }

static Dict *search_dict(int lang)
{
    if (lang >= 1 && lang <= 6 && dicts[lang].init) return &dicts[lang];
    return dicts[last_db].init ? &dicts[last_db] : NULL;
}

FN(void, osClearKeys)(ENV) { LOCK; nkeys = 0; UNLOCK; }

FN(void, osAddKey)(ENV, jchar base, jchar alt, jint row, jint col, jint halfCol)
{
    Key *k;
    LOCK;
    if (nkeys < MAX_KEYS) {
        k = &keys[nkeys++];
        k->base = base;
        k->alt = alt;
        k->fbase = base ? fold(base) : 0;
        k->falt = alt ? fold(alt) : 0;
        k->x = col + (halfCol ? 0.5f : 0);
        k->y = (float)row;
    }
    UNLOCK;
}

FN(jint, osGetCharIndex)(ENV, jchar c)
{
    int i;
    LOCK;
    i = key_index(c);
    UNLOCK;
    return i;
}

/* Neighbours of a key packed as first | second << 16 (0 for none). Sideways (dx = -1 or 1): the
 * next key in the row, base and alt. Up or down (dy = -1 or 1): the bases of the keys of the
 * nearest row that way lying within half a key of this one. */
FN(jint, osGetCharsAt)(ENV, jint index, jint dx, jint dy)
{
    unsigned first = 0, second = 0;
    int i, best = -1;
    float d, bestd = 1e9f, row = 0;
    Key *k;
    LOCK;
    if (index >= 0 && index < nkeys && (dx == 0) != (dy == 0)) {
        k = &keys[index];
        if (dx) {
            for (i = 0; i < nkeys; i++)
                if (keys[i].y == k->y && (d = (keys[i].x - k->x) * dx) > 0 && d < bestd) { bestd = d; best = i; }
            if (best >= 0 && bestd <= 1.5f) { first = keys[best].base; second = keys[best].alt; }
        } else {
            for (i = 0; i < nkeys; i++)
                if ((d = (keys[i].y - k->y) * dy) > 0 && d < bestd) { bestd = d; row = keys[i].y; }
            for (i = 0; bestd <= 1.5f && i < nkeys; i++)
                if (keys[i].y == row && xabs(keys[i].x - k->x) <= 0.51) {
                    if (!first) first = keys[i].base;
                    else if (!second) second = keys[i].base;
                }
        }
    }
    UNLOCK;
    return (jint)(first | second << 16);
}

FN(jint, osGetDirection)(ENV, jint k1, jint k2)
{
    int d = 0;
    LOCK;
    if (k1 >= 0 && k1 < nkeys && k2 >= 0 && k2 < nkeys)
        d = direction(keys[k2].x - keys[k1].x, keys[k2].y - keys[k1].y);
    UNLOCK;
    return d;
}

/* When a swipe turns by 90 degrees or more at a key, the key just beyond it in the old direction
 * may be the one meant: its two chars (base and alt, or base twice), else "". */
FN(jstring, osGetPossibleChars)(ENV, jint dirFrom, jint dirTo, jint keyFrom)
{
    static const signed char DX[9] = { 0, 0, 1, 1, 1, 0, -1, -1, -1 }, DY[9] = { 0, -1, -1, 0, 1, 1, 1, 0, -1 };
    jchar unit[2];
    int i, turn, best = -1, n = 0;
    double x, y, d, bestd = 0.6;
    LOCK;
    turn = dirFrom > dirTo ? dirFrom - dirTo : dirTo - dirFrom;
    if (turn > 4) turn = 8 - turn;
    if (keyFrom >= 0 && keyFrom < nkeys && dirFrom >= 1 && dirFrom <= 8 && dirTo >= 1 && dirTo <= 8 && turn >= 2) {
        x = keys[keyFrom].x + DX[dirFrom] * (DY[dirFrom] ? 0.5 : 1);
        y = keys[keyFrom].y + DY[dirFrom];
        for (i = 0; i < nkeys; i++) {
            d = xsqrt((keys[i].x - x) * (keys[i].x - x) + (keys[i].y - y) * (keys[i].y - y));
            if (i != keyFrom && d < bestd) { bestd = d; best = i; }
        }
        if (best >= 0) {
            unit[0] = keys[best].base;
            unit[1] = keys[best].alt ? keys[best].alt : keys[best].base;
            n = 2;
        }
    }
    UNLOCK;
    return (*env)->NewString(env, unit, n);
}

/* ---------------------------------------------------------------------------------------------
 * Swipe matching.
 *
 * osCalVectorScore takes the path (two chars per key sample) and keeps its keys as a polyline,
 * straightened where it strays less than half a key. A dictionary word is a candidate when its
 * first letter is one of the allowed first chars, its last letter one of the allowed last chars,
 * and its letters come in order within the gesture text. Each candidate is laid on the keys as a
 * polyline too, and both lines are compared at NS points evenly spaced along them:
 *   vector match score = 100 - 35 * mean distance - 10 * (distance of the first keys + of the last)
 *   vector score       = 100 - 5 * difference in length
 * (distances in key widths). Candidates come best first, at most MAX_CANDS of them. osCalScore then
 * scores a word against the corner keys of the swipe (start, sharp turns, loops, and the end).
 * ------------------------------------------------------------------------------------------- */

#define NS 32
#define MAX_PATH 512
#define MAX_CANDS 100
#define MAX_WORD 64

static float path_x[MAX_PATH], path_y[MAX_PATH], path_sx[NS], path_sy[NS], path_len;
static int npath, path_first = -1, path_last = -1;

typedef struct { int idx, vms, vs, freq; } Cand;

static Cand *cands;
static int ncands, cand_cap, cand_pos, cand_epoch;
static Dict *cand_dict;
static int last_vms, last_vs;
static jboolean last_finished;

static double seg_dist(float x, float y, float ax, float ay, float bx, float by)
{
    double dx = bx - ax, dy = by - ay, l = dx * dx + dy * dy, t = l > 0 ? ((x - ax) * dx + (y - ay) * dy) / l : 0;
    if (t < 0) t = 0;
    if (t > 1) t = 1;
    dx = ax + t * dx - x;
    dy = ay + t * dy - y;
    return xsqrt(dx * dx + dy * dy);
}

/* Marks the points of a..b to keep so that no dropped one lies more than half a key off the line. */
static void straighten(const float *x, const float *y, int a, int b, char *keep)
{
    int i, m = -1;
    double d, worst = 0.5;
    for (i = a + 1; i < b; i++)
        if ((d = seg_dist(x[i], y[i], x[a], y[a], x[b], y[b])) > worst) { worst = d; m = i; }
    if (m < 0) return;
    keep[m] = 1;
    straighten(x, y, a, m, keep);
    straighten(x, y, m, b, keep);
}

static float poly_len(const float *x, const float *y, int n)
{
    double len = 0;
    int i;
    for (i = 1; i < n; i++) len += xsqrt((x[i] - x[i - 1]) * (x[i] - x[i - 1]) + (y[i] - y[i - 1]) * (y[i] - y[i - 1]));
    return (float)len;
}

/* NS points evenly spaced along the polyline. */
static void resample(const float *x, const float *y, int n, float *ox, float *oy)
{
    float len = poly_len(x, y, n), start = 0, seg, t, f;
    int s, i = 0;
    for (s = 0; s < NS; s++) {
        if (n < 2 || len <= 0) { ox[s] = x[0]; oy[s] = y[0]; continue; }
        t = len * s / (NS - 1);
        while (i < n - 2 && start + (seg = poly_len(x + i, y + i, 2)) < t) { start += seg; i++; }
        seg = poly_len(x + i, y + i, 2);
        f = seg > 0 ? (t - start) / seg : 0;
        if (f > 1) f = 1;
        ox[s] = x[i] + (x[i + 1] - x[i]) * f;
        oy[s] = y[i] + (y[i + 1] - y[i]) * f;
    }
}

/* Keys of the letters of a word, a repeat of the same key and letters with no key left out. */
static int word_keys(const jchar *w, int n, int *k)
{
    int i, c, m = 0;
    for (i = 0; i < n && m < MAX_WORD; i++)
        if ((c = key_index(w[i])) >= 0 && (m == 0 || k[m - 1] != c)) k[m++] = c;
    return m;
}

/* The vector scores of a word against the path, into last_vms, last_vs and last_finished. */
static void word_fit(const jchar *w, int n)
{
    int k[MAX_WORD], m = word_keys(w, n, k), i;
    float wx[MAX_WORD], wy[MAX_WORD], sx[NS], sy[NS];
    double sum = 0;
    last_vms = last_vs = -1000;
    last_finished = JNI_FALSE;
    if (!m || !npath) return;
    for (i = 0; i < m; i++) { wx[i] = keys[k[i]].x; wy[i] = keys[k[i]].y; }
    resample(wx, wy, m, sx, sy);
    for (i = 0; i < NS; i++)
        sum += xsqrt((sx[i] - path_sx[i]) * (sx[i] - path_sx[i]) + (sy[i] - path_sy[i]) * (sy[i] - path_sy[i]));
    last_vms = 100 - iround(35 * sum / NS + 10 * key_dist(k[0], path_first) + 10 * key_dist(k[m - 1], path_last));
    last_vs = 100 - iround(5 * xabs(poly_len(wx, wy, m) - path_len));
    last_finished = k[m - 1] == path_last;
}

/* How many letters of w, from its start, come in order within src (case and accents aside). */
static int match_count(const jchar *src, int ns, const jchar *w, int nw)
{
    int i, j = 0;
    for (i = 0; i < ns && j < nw; i++)
        if (fold(src[i]) == fold(w[j])) j++;
    return j;
}

FN(jint, dbMatchCharCount)(ENV, jstring keyword, jstring word)
{
    Str k = str_get(env, keyword), w = str_get(env, word);
    int n = match_count(k.s, k.n, w.s, w.n);
    free(k.s);
    free(w.s);
    return n;
}

/* Whether word comes in order within source. */
FN(jboolean, osMatchWord)(ENV, jstring source, jstring word)
{
    Str s = str_get(env, source), w = str_get(env, word);
    int ok = s.s && w.s && match_count(s.s, s.n, w.s, w.n) == w.n;
    free(s.s);
    free(w.s);
    return ok;
}

/* Chars of the gesture text with no key on the layout (padding spaces and the like). */
FN(jint, osCalInvalidScore)(ENV, jstring keyword, jboolean complete)
{
    Str k = str_get(env, keyword);
    int i, n = 0;
    LOCK;
    for (i = 0; i < k.n; i++) n += key_index(k.s[i]) < 0;
    UNLOCK;
    free(k.s);
    return n;
}

/* Takes the path and returns the number of points left on its polyline. */
FN(jint, osCalVectorScore)(ENV, jstring pathword, jboolean complete)
{
    Str p = str_get(env, pathword);
    float x[MAX_PATH], y[MAX_PATH];
    char keep[MAX_PATH];
    int i, k, n = 0;
    LOCK;
    npath = 0;
    path_first = path_last = -1;
    for (i = 0; i < p.n && n < MAX_PATH; i += 2) {
        if ((k = key_index(p.s[i])) < 0 || k == path_last) continue;
        if (path_first < 0) path_first = k;
        path_last = k;
        x[n] = keys[k].x;
        y[n++] = keys[k].y;
    }
    if (n) {
        /* Ends and turns back (sharper than a right angle) always stay; the stretches between
         * them are straightened. */
        memset(keep, 0, n);
        keep[0] = keep[n - 1] = 1;
        for (i = 1; i < n - 1; i++)
            keep[i] = (x[i] - x[i - 1]) * (x[i + 1] - x[i]) + (y[i] - y[i - 1]) * (y[i + 1] - y[i]) < 0;
        for (i = 0, k = 0; i < n; i++)
            if (keep[i]) { straighten(x, y, k, i, keep); k = i; }
        for (i = 0; i < n; i++)
            if (keep[i]) { path_x[npath] = x[i]; path_y[npath++] = y[i]; }
        path_len = poly_len(path_x, path_y, npath);
        resample(path_x, path_y, npath, path_sx, path_sy);
    }
    UNLOCK;
    free(p.s);
    return npath;
}

static int cand_cmp(const void *a, const void *b)
{
    const Cand *x = a, *y = b;
    if (x->vms != y->vms) return y->vms - x->vms;
    if (x->vs != y->vs) return y->vs - x->vs;
    return y->freq > x->freq ? 1 : y->freq < x->freq ? -1 : 0;
}

static int set_add(jchar *set, int n, jchar c)
{
    if (c && c != ' ') set[n++] = fold(c);
    return n;
}

static int set_has(const jchar *set, int n, jchar c)
{
    int i;
    c = fold(c);
    for (i = 0; i < n; i++) if (set[i] == c) return 1;
    return 0;
}

static jstring next_cand(JNIEnv *env)
{
    if (cand_epoch != epoch || cand_pos >= ncands) return NULL;
    return found_word(env, cand_dict, cands[cand_pos++].idx);
}

/* first1, first2 start the path; last1..4 end it; lastA, lastB lie beyond its end and lastLeft,
 * lastRight beside its last key; the rest are the neighbours of its first key. The flags allow the
 * left, right, up and down neighbours of the first key, and the chars around the last key. */
FN(jstring, osFindFirstMatchWordWd)(ENV, jchar first1, jchar first2, jchar last1, jchar last2, jchar last3,
                                    jchar last4, jchar lastA, jchar lastB, jchar lastLeft1, jchar lastLeft2,
                                    jchar lastRight1, jchar lastRight2, jchar left1, jchar left2, jchar right1,
                                    jchar right2, jchar up1, jchar up2, jchar down1, jchar down2,
                                    jboolean proxLeft, jboolean proxRight, jboolean proxUp, jboolean proxDown,
                                    jboolean proxLast, jint minLength, jstring keyword)
{
    Str kw = str_get(env, keyword);
    jchar first[10], last[10];
    int nf = 0, nl = 0, i;
    Entry *e;
    jstring r;
    nf = set_add(first, set_add(first, nf, first1), first2);
    if (proxLeft) nf = set_add(first, set_add(first, nf, left1), left2);
    if (proxRight) nf = set_add(first, set_add(first, nf, right1), right2);
    if (proxUp) nf = set_add(first, set_add(first, nf, up1), up2);
    if (proxDown) nf = set_add(first, set_add(first, nf, down1), down2);
    nl = set_add(last, set_add(last, set_add(last, set_add(last, nl, last1), last2), last3), last4);
    if (proxLast) {
        nl = set_add(last, set_add(last, set_add(last, nl, lastA), lastB), lastLeft1);
        nl = set_add(last, set_add(last, set_add(last, nl, lastLeft2), lastRight1), lastRight2);
    }
    for (i = 0; i < kw.n; i++) kw.s[i] = fold(kw.s[i]);
    LOCK;
    ncands = cand_pos = 0;
    cand_epoch = epoch;
    cand_dict = search_dict(os_lang);
    for (i = 0; cand_dict && kw.s && npath && i < cand_dict->ne; i++) {
        e = &cand_dict->e[i];
        if (e->n < minLength || !set_has(first, nf, e->w[0]) || !set_has(last, nl, e->w[e->n - 1])
            || match_count(kw.s, kw.n, e->w, e->n) < e->n)
            continue;
        word_fit(e->w, e->n);
        if (ncands == cand_cap) cands = realloc(cands, (cand_cap = cand_cap ? cand_cap * 2 : 256) * sizeof(Cand));
        cands[ncands].idx = i;
        cands[ncands].vms = last_vms;
        cands[ncands].vs = last_vs;
        cands[ncands++].freq = e->freq;
    }
    qsort(cands, ncands, sizeof(Cand), cand_cmp);
    if (ncands > MAX_CANDS) ncands = MAX_CANDS;
    r = next_cand(env);
    UNLOCK;
    free(kw.s);
    return r;
}

FN(jstring, osFindNextMatchWordWd)(ENV, jstring keyword)
{
    jstring r;
    LOCK;
    r = next_cand(env);
    UNLOCK;
    return r;
}

/* Whether two letters in a row of the word sit on key k. */
static int has_double(const jchar *w, int n, int k)
{
    int i;
    for (i = 1; i < n; i++)
        if (key_index(w[i]) == k && key_index(w[i - 1]) == k) return 1;
    return 0;
}

/* Scores a word against the corner keys (two chars per key): 20 for each key matched in order,
 * -10 for each word key or corner left over, and for each loop (a corner key repeated) 20 if the
 * word doubles a letter there, else -20. Also works out the vector scores of the word. */
FN(jint, osCalScore)(ENV, jstring word, jstring scoreword)
{
    Str w = str_get(env, word), c = str_get(env, scoreword);
    int wk[MAX_WORD], ck[MAX_WORD + 1], loops[16], row[2][MAX_WORD + 2];
    int nw, nc = 0, nloops = 0, i, j, k, lcs, score;
    LOCK;
    word_fit(w.s, w.n);
    nw = word_keys(w.s, w.n, wk);
    for (i = 0; i < c.n; i += 2) {
        if ((k = key_index(c.s[i])) < 0) continue;
        if (nc && ck[nc - 1] == k) { if (nloops < 16) loops[nloops++] = k; }
        else if (nc < MAX_WORD) ck[nc++] = k;
    }
    if (path_last >= 0 && (!nc || ck[nc - 1] != path_last)) ck[nc++] = path_last;
    memset(row, 0, sizeof row);
    for (i = 1; i <= nw; i++)
        for (j = 1; j <= nc; j++) {
            int *cur = row[i & 1], *prev = row[(i - 1) & 1];
            cur[j] = wk[i - 1] == ck[j - 1] ? prev[j - 1] + 1 : prev[j] > cur[j - 1] ? prev[j] : cur[j - 1];
        }
    lcs = row[nw & 1][nc];
    score = 20 * lcs - 10 * (nw - lcs) - 10 * (nc - lcs);
    for (i = 0; i < nloops; i++) score += has_double(w.s, w.n, loops[i]) ? 20 : -20;
    UNLOCK;
    free(w.s);
    free(c.s);
    return score;
}

FN(jint, osGetVectorScore)(ENV) { return last_vs; }
FN(jint, osGetVectorMatchScore)(ENV) { return last_vms; }
FN(jboolean, osIsVectorFinished)(ENV) { return last_finished; }

/* ---------------------------------------------------------------------------------------------
 * Hardware key map
 * ------------------------------------------------------------------------------------------- */

typedef struct { jchar base, alt, shift; int row, col; } HwKey;

static HwKey hwkeys[MAX_KEYS];
static int nhwkeys, hw_layout_id, hw_lang;

static int hw_key(jchar c)
{
    jchar f = fold(c);
    int i;
    for (i = 0; i < nhwkeys; i++)
        if (fold(hwkeys[i].base) == f || fold(hwkeys[i].alt) == f || fold(hwkeys[i].shift) == f) return i;
    return -1;
}

FN(void, hwSetLayoutId)(ENV, jint id) { LOCK; hw_layout_id = id; UNLOCK; }
FN(jint, hwGetLayoutId)(ENV) { return hw_layout_id; }
FN(void, hwSetLanguage)(ENV, jint lang) { LOCK; hw_lang = lang; UNLOCK; }
FN(void, hwClearKeys)(ENV) { LOCK; nhwkeys = 0; UNLOCK; }

FN(void, hwAddKey)(ENV, jchar base, jchar alt, jchar shift, jint row, jint col, jint scanCode, jint keyCode)
{
    HwKey *k;
    LOCK;
    if (nhwkeys < MAX_KEYS) {
        k = &hwkeys[nhwkeys++];
        k->base = base;
        k->alt = alt;
        k->shift = shift;
        k->row = row;
        k->col = col;
    }
    UNLOCK;
}

/* The Android KeyEvent code of the key that types c on a plain keyboard, 0 for none. */
FN(jint, hwGetKeyCode)(ENV, jchar c)
{
    static const char PUNCT[] = ",.\t `-=[]\\;'/@+*#\n";
    static const unsigned char CODES_PUNCT[] = { 55, 56, 61, 62, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 81, 17, 18, 66 };
    const char *p;
    if (c >= 'a' && c <= 'z') return 29 + c - 'a';
    if (c >= 'A' && c <= 'Z') return 29 + c - 'A';
    if (c >= '0' && c <= '9') return 7 + c - '0';
    if (c && c < 0x80 && (p = strchr(PUNCT, (char)c)) != NULL) return CODES_PUNCT[p - PUNCT];
    return 0;
}

/* ---------------------------------------------------------------------------------------------
 * Suggestions for a typed word, from the db of osSetLanguage (on-screen) or hwSetLanguage
 * (hardware keyboard). Scores: the word as typed 1000; the same letters with other accents 950;
 * a longer word starting with it 500 + frequency - 5 per extra letter; a word of the same length
 * and first letter differing in one or two letters that sit on neighbouring keys 200 - 50 per
 * letter + frequency. The frequency part is 10 * log10(freq). Best first, at most MAX_HITS.
 * ------------------------------------------------------------------------------------------- */

#define MAX_HITS 60

typedef struct { int idx, score, n, freq; } Hit;
typedef struct { Hit *h; int n, cap, pos, epoch, score; Dict *d; } Hits;

static Hits os_hits, hw_hits;

static int freq_bucket(int f)
{
    static const char LOG10[10] = { 0, 0, 3, 5, 6, 7, 8, 8, 9, 10 };
    int digits = 0;
    if (f < 1) return 0;
    while (f >= 10) { f /= 10; digits++; }
    return 10 * digits + LOG10[f];
}

static int adjacent(int hw, jchar a, jchar b)
{
    int i, j;
    if (!hw) {
        i = key_index(a);
        j = key_index(b);
        return i >= 0 && j >= 0 && key_dist(i, j) < 1.2f;
    }
    i = hw_key(a);
    j = hw_key(b);
    return i >= 0 && j >= 0 && abs(hwkeys[i].row - hwkeys[j].row) <= 1 && abs(hwkeys[i].col - hwkeys[j].col) <= 1;
}

static int suggestion_score(const Str *kw, const Entry *e, int hw)
{
    int i, n = kw->n, subs = 0;
    if (e->n == n && !str_cmp(e->w, e->n, kw->s, n)) return 1000;
    if (e->n < n) return 0;
    for (i = 0; i < n && fold(e->w[i]) == fold(kw->s[i]); i++) { }
    if (i == n) return e->n == n ? 950 : 500 + freq_bucket(e->freq) - 5 * (e->n - n);
    if (e->n != n || i == 0) return 0;
    for (; i < n; i++)
        if (fold(e->w[i]) != fold(kw->s[i]) && (++subs > 2 || !adjacent(hw, e->w[i], kw->s[i]))) return 0;
    return 200 - 50 * subs + freq_bucket(e->freq);
}

static int hit_cmp(const void *a, const void *b)
{
    const Hit *x = a, *y = b;
    if (x->score != y->score) return y->score - x->score;
    if (x->n != y->n) return x->n - y->n;
    return y->freq > x->freq ? 1 : y->freq < x->freq ? -1 : 0;
}

static jstring next_hit(JNIEnv *env, Hits *h)
{
    if (h->epoch != epoch || h->pos >= h->n) return NULL;
    h->score = h->h[h->pos].score;
    return found_word(env, h->d, h->h[h->pos++].idx);
}

static jstring first_hit(JNIEnv *env, Hits *h, int lang, jstring keyword, int hw)
{
    Str kw = str_get(env, keyword);
    int i, score;
    jstring r;
    LOCK;
    h->n = h->pos = 0;
    h->epoch = epoch;
    h->d = search_dict(lang);
    for (i = 0; h->d && kw.n > 0 && i < h->d->ne; i++) {
        if ((score = suggestion_score(&kw, &h->d->e[i], hw)) <= 0) continue;
        if (h->n == h->cap) h->h = realloc(h->h, (h->cap = h->cap ? h->cap * 2 : 256) * sizeof(Hit));
        h->h[h->n].idx = i;
        h->h[h->n].score = score;
        h->h[h->n].n = h->d->e[i].n;
        h->h[h->n++].freq = h->d->e[i].freq;
    }
    qsort(h->h, h->n, sizeof(Hit), hit_cmp);
    if (h->n > MAX_HITS) h->n = MAX_HITS;
    r = next_hit(env, h);
    UNLOCK;
    free(kw.s);
    return r;
}

static jstring later_hit(JNIEnv *env, Hits *h)
{
    jstring r;
    LOCK;
    r = next_hit(env, h);
    UNLOCK;
    return r;
}

FN(jstring, osFindFirstSuggestion)(ENV, jstring keyword) { return first_hit(env, &os_hits, os_lang, keyword, 0); }
FN(jstring, osFindNextSuggestion)(ENV) { return later_hit(env, &os_hits); }
FN(jint, osGetSuggestionScore)(ENV) { return os_hits.score; }
FN(jstring, hwFindFirstSuggestion)(ENV, jstring keyword) { return first_hit(env, &hw_hits, hw_lang, keyword, 1); }
FN(jstring, hwFindNextSuggestion)(ENV) { return later_hit(env, &hw_hits); }
FN(jint, hwGetSuggestionScore)(ENV) { return hw_hits.score; }

/* ---------------------------------------------------------------------------------------------
 * Handwriting: a plain stand-in. Recognising handwriting is out of reach here, so these functions
 * only keep the strokes HandWriting sends and recognise nothing: handWritingToString returns null,
 * which its callers take as "no text".
 * ------------------------------------------------------------------------------------------- */

#define MAX_STROKES 64

typedef struct { int n; jint *x, *y; } Stroke;

static Stroke strokes[MAX_STROKES];
static int nstrokes, width_per_mm;

FN(void, handWritingSetWidthPerMM)(ENV, jint width) { width_per_mm = width; }

FN(void, handWritingClearHandStrokes)(ENV)
{
    while (nstrokes > 0) { nstrokes--; free(strokes[nstrokes].x); free(strokes[nstrokes].y); }
}

/* Starts a stroke of count points; returns its index, or -1 when it is not kept. */
FN(jint, handWritingAddHandStroke)(ENV, jint count)
{
    Stroke *s;
    if (count <= 0 || nstrokes == MAX_STROKES) return -1;
    s = &strokes[nstrokes];
    s->n = count;
    s->x = calloc(count, sizeof(jint));
    s->y = calloc(count, sizeof(jint));
    return nstrokes++;
}

FN(jint, handWritingSetHandStrokePoint)(ENV, jint index, jint x, jint y, jdouble degree, jint distance)
{
    Stroke *s = nstrokes ? &strokes[nstrokes - 1] : NULL;
    if (!s || index < 0 || index >= s->n) return -1;
    s->x[index] = x;
    s->y[index] = y;
    return index;
}

FN(void, handWritingPrepareHandStroke)(ENV) { }

FN(jint, handWritingDeleteHandStroke)(ENV)
{
    if (nstrokes > 0) { nstrokes--; free(strokes[nstrokes].x); free(strokes[nstrokes].y); }
    return nstrokes;
}

FN(jstring, handWritingToString)(ENV, jint mode) { return NULL; }

/* ---------------------------------------------------------------------------------------------
 * Licence: the checks stay in force. No key is accepted; the action is never 5 (registered), nor
 * 3 (licence prompt) or 4 (licence expired); bundled keys are not decoded (null, which the callers
 * skip).
 * ------------------------------------------------------------------------------------------- */

FN(jboolean, regVerifyKey)(ENV, jobject context, jint sdk, jstring model, jstring key) { return JNI_FALSE; }
FN(jint, regGetAction)(ENV) { return 0; }
FN(jstring, enBase64Decode)(ENV, jstring text) { return NULL; }

/* ---------------------------------------------------------------------------------------------
 * Misc
 * ------------------------------------------------------------------------------------------- */

/* The web key's server answers GET and POST (OPTIONS is handled before this). */
FN(jboolean, isHttpMethodSupported)(ENV, jstring method)
{
    const char *m;
    int ok;
    if (!method) return JNI_FALSE;
    m = (*env)->GetStringUTFChars(env, method, NULL);
    ok = !strcmp(m, "GET") || !strcmp(m, "POST");
    (*env)->ReleaseStringUTFChars(env, method, m);
    return ok;
}

FN(jboolean, isObject)(ENV, jobject obj) { return obj != NULL; }
