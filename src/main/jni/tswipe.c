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
    jchar m, v;
    if (mark == 0x309B) mark = 0x3099;
    if (mark == 0x309C) mark = 0x309A;
    if (mark != 0x3099 && mark != 0x309A) return 0;
    v = c == 0x3046 || c == 0x30A6 ? c + 0x4E : c + (mark == 0x3099 ? 1 : 2);
    return kana_split(v, &m) == c && m == mark ? v : 0;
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

/* 'U' all cased letters upper, 'L' all lower, 'C' first upper and the rest lower, 0 otherwise or
 * with no cased letter. want picks the test. */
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

static int is_ascii_letter_or_apostrophe(jchar c) { return c == '\'' || (c < 0x80 && is_latin(c)); }

static int dict_is_en_word(JNIEnv *env, jstring js)
{
    Str s = str_get(env, js);
    int i, letters = 0, ok = 1;
    for (i = 0; ok && i < s.n; i++) { ok = is_ascii_letter_or_apostrophe(s.s[i]); letters += s.s[i] != '\''; }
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
FN(jboolean, dbIsENWord)(ENV, jstring w) { return dict_is_en_word(env, w); }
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

/* <folder>/tswipe_<code>.db plus suffix; the folder may or may not end in '/'. */
static char *db_path(JNIEnv *env, jstring folder, int db, const char *suffix)
{
    const char *f = (*env)->GetStringUTFChars(env, folder, NULL);
    size_t n = strlen(f);
    char *p = malloc(n + 32);
    sprintf(p, "%s%stswipe_%s.db%s", f, n && f[n - 1] != '/' ? "/" : "", CODES[db], suffix);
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
        path = db_path(env, folder, db, "");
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
        path = db_path(env, folder, db, "");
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
        pos = lower_bound(d, w.s, w.n, v.n ? v.s : NULL, v.n);
        if (pos < d->ne && !entry_cmp(&d->e[pos], w.s, w.n, v.n ? v.s : NULL, v.n)) {
            Entry *e = &d->e[pos];
            if (e->flags & F_TEMP) d->ntemp--;
            e->flags = F_USER;
            if (freq > 0) e->freq = freq;
            epoch++;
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
