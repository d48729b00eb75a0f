/* The browser's native core: favourites and history in SQLite, address resolution and
 * suggestions, and WebDAV sync. Every request and reply is JSON:
 * {"ok":true,"data":...} or {"ok":false,"error":"<message for the user>"}. */
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sqlite3.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>

static const char *SCHEMA =
    "CREATE TABLE IF NOT EXISTS favourites(url TEXT PRIMARY KEY, title TEXT NOT NULL,"
    " deleted INTEGER NOT NULL DEFAULT 0, changed INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS visits(url TEXT PRIMARY KEY, title TEXT NOT NULL, at INTEGER NOT NULL);";

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static char *reply(cJSON *data, const char *error) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddBoolToObject(o, "ok", error == NULL);
    if (error) {
        cJSON_AddStringToObject(o, "error", error);
        cJSON_Delete(data);
    } else cJSON_AddItemToObject(o, "data", data ? data : cJSON_CreateNull());
    char *s = cJSON_PrintUnformatted(o);
    cJSON_Delete(o);
    return s;
}

static const char *text(cJSON *request, const char *name) {
    const char *s = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(request, name));
    return s ? s : "";
}

static sqlite3 *open_store(const char *path) {
    sqlite3 *db = NULL;
    if (sqlite3_open(path, &db) != SQLITE_OK || sqlite3_busy_timeout(db, 5000) != SQLITE_OK ||
        sqlite3_exec(db, SCHEMA, NULL, NULL, NULL) != SQLITE_OK) {
        sqlite3_close(db);
        return NULL;
    }
    return db;
}

/* Runs one statement with text and integer parameters: 's' binds the next string, 'i' the next
 * long long. */
static int run(sqlite3 *db, const char *sql, const char *types, ...) {
    sqlite3_stmt *st;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) return 0;
    va_list args;
    va_start(args, types);
    for (int i = 0; types[i]; i++) {
        if (types[i] == 's') sqlite3_bind_text(st, i + 1, va_arg(args, const char *), -1, SQLITE_TRANSIENT);
        else sqlite3_bind_int64(st, i + 1, va_arg(args, long long));
    }
    va_end(args);
    int rc = sqlite3_step(st);
    sqlite3_finalize(st);
    return rc == SQLITE_DONE || rc == SQLITE_ROW;
}

/* The whole store: {"favourites":{url:{url,title,deleted,changed}},"visits":{url:{url,title,at}}} */
static cJSON *document(sqlite3 *db) {
    cJSON *doc = cJSON_CreateObject();
    cJSON *favourites = cJSON_AddObjectToObject(doc, "favourites");
    cJSON *visits = cJSON_AddObjectToObject(doc, "visits");
    sqlite3_stmt *st;
    if (sqlite3_prepare_v2(db, "SELECT url, title, deleted, changed FROM favourites", -1, &st, NULL) == SQLITE_OK) {
        while (sqlite3_step(st) == SQLITE_ROW) {
            cJSON *f = cJSON_CreateObject();
            cJSON_AddStringToObject(f, "url", (const char *) sqlite3_column_text(st, 0));
            cJSON_AddStringToObject(f, "title", (const char *) sqlite3_column_text(st, 1));
            cJSON_AddBoolToObject(f, "deleted", sqlite3_column_int(st, 2));
            cJSON_AddNumberToObject(f, "changed", (double) sqlite3_column_int64(st, 3));
            cJSON_AddItemToObject(favourites, (const char *) sqlite3_column_text(st, 0), f);
        }
        sqlite3_finalize(st);
    }
    if (sqlite3_prepare_v2(db, "SELECT url, title, at FROM visits", -1, &st, NULL) == SQLITE_OK) {
        while (sqlite3_step(st) == SQLITE_ROW) {
            cJSON *v = cJSON_CreateObject();
            cJSON_AddStringToObject(v, "url", (const char *) sqlite3_column_text(st, 0));
            cJSON_AddStringToObject(v, "title", (const char *) sqlite3_column_text(st, 1));
            cJSON_AddNumberToObject(v, "at", (double) sqlite3_column_int64(st, 2));
            cJSON_AddItemToObject(visits, (const char *) sqlite3_column_text(st, 0), v);
        }
        sqlite3_finalize(st);
    }
    return doc;
}

static int web_address(const char *url) {
    return strncmp(url, "https://", 8) == 0 || strncmp(url, "http://", 7) == 0;
}

/* Percent-encodes text for a query value. */
static char *encode(const char *input) {
    char *out = malloc(strlen(input) * 3 + 1), *p = out;
    for (const unsigned char *c = (const unsigned char *) input; *c; c++) {
        if (isalnum(*c) || strchr("-._~", *c)) *p++ = (char) *c;
        else p += sprintf(p, "%%%02X", *c);
    }
    *p = 0;
    return out;
}

/* A host-like first part: letters, digits, '-', '.', with a dot or a port, or localhost. */
static int looks_like_address(const char *s) {
    size_t host = strcspn(s, "/?#");
    if (host == 0 || strpbrk(s, " \t") != NULL) return 0;
    int dot = 0, colon = 0;
    for (size_t i = 0; i < host; i++) {
        if (s[i] == '.') dot = 1;
        else if (s[i] == ':') colon = 1;
        else if (!isalnum((unsigned char) s[i]) && s[i] != '-' && !colon) return 0;
        else if (colon && !isdigit((unsigned char) s[i])) return 0;
    }
    return (dot && s[0] != '.' && s[host - 1] != '.') || strncmp(s, "localhost", 9) == 0;
}

static cJSON *resolve(const char *raw, const char *engine, const char **error) {
    while (isspace((unsigned char) *raw)) raw++;
    size_t n = strlen(raw);
    while (n && isspace((unsigned char) raw[n - 1])) n--;
    char *input = strndup(raw, n);
    char *url = NULL;
    if (n == 0) *error = "Enter a website address or search";
    else if (web_address(input)) {
        if (strlen(input) > (input[4] == 's' ? 8 : 7)) url = strdup(input);
        else *error = "Enter a complete website address";
    } else if (looks_like_address(input)) {
        /* Loopback and bare IPv4 hosts have no certificate: they open over http. */
        int local = strncmp(input, "localhost", 9) == 0 || strspn(input, "0123456789.:") == strcspn(input, "/?#");
        url = malloc(n + 9);
        sprintf(url, "%s%s", local ? "http://" : "https://", input);
    } else {
        static const char *engines[][2] = {
            {"duck_duck_go", "https://duckduckgo.com/?q="}, {"google", "https://www.google.com/search?q="},
            {"bing", "https://www.bing.com/search?q="}, {"brave", "https://search.brave.com/search?q="}};
        for (size_t i = 0; i < sizeof engines / sizeof *engines; i++) {
            if (strcmp(engine, engines[i][0]) != 0) continue;
            char *query = encode(input);
            url = malloc(strlen(engines[i][1]) + strlen(query) + 1);
            sprintf(url, "%s%s", engines[i][1], query);
            free(query);
        }
        if (!url) *error = "Choose a search engine in Settings";
    }
    free(input);
    if (!url) return NULL;
    cJSON *data = cJSON_CreateObject();
    cJSON_AddStringToObject(data, "url", url);
    free(url);
    return data;
}

/* Favourites first, then the newest visits, whose address or title holds the input. */
static cJSON *suggest(sqlite3 *db, const char *input) {
    cJSON *list = cJSON_CreateArray();
    if (!*input) return list;
    sqlite3_stmt *st;
    const char *sql =
        "SELECT url, title FROM (SELECT url, title, 1 AS rank, changed AS at FROM favourites WHERE deleted = 0"
        " UNION ALL SELECT url, title, 0, at FROM visits)"
        " WHERE instr(lower(url), lower(?1)) > 0 OR instr(lower(title), lower(?1)) > 0"
        " GROUP BY url ORDER BY max(rank) DESC, max(at) DESC LIMIT 6";
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) return list;
    sqlite3_bind_text(st, 1, input, -1, SQLITE_TRANSIENT);
    while (sqlite3_step(st) == SQLITE_ROW) {
        cJSON *item = cJSON_CreateObject();
        cJSON_AddStringToObject(item, "url", (const char *) sqlite3_column_text(st, 0));
        cJSON_AddStringToObject(item, "title", (const char *) sqlite3_column_text(st, 1));
        cJSON_AddItemToArray(list, item);
    }
    sqlite3_finalize(st);
    return list;
}

static char *execute(const char *path, const char *body) {
    cJSON *request = cJSON_Parse(body);
    if (!cJSON_IsObject(request)) {
        cJSON_Delete(request);
        return reply(NULL, "The browser request was malformed");
    }
    const char *action = text(request, "action"), *error = NULL;
    cJSON *data = NULL;
    if (strcmp(action, "resolve") == 0) {
        data = resolve(text(request, "input"), text(request, "search_engine"), &error);
        cJSON_Delete(request);
        return reply(data, error);
    }
    sqlite3 *db = open_store(path);
    if (!db) {
        cJSON_Delete(request);
        return reply(NULL, "Browser data could not be opened");
    }
    const char *url = text(request, "url"), *title = text(request, "title");
    if (strcmp(action, "suggest") == 0) data = suggest(db, text(request, "input"));
    else if (strcmp(action, "visit") == 0) {
        if (!web_address(url)) error = "Only web pages are kept in history";
        else if (!run(db, "INSERT INTO visits(url, title, at) VALUES(?, ?, ?) ON CONFLICT(url) DO UPDATE SET"
                          " title = excluded.title, at = excluded.at", "ssi", url, title, now_ms()))
            error = "History could not be saved";
    } else if (strcmp(action, "favourite") == 0) {
        int deleted = cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(request, "deleted"));
        if (!web_address(url)) error = "Only web pages can be favourites";
        else if (!run(db, "INSERT INTO favourites(url, title, deleted, changed) VALUES(?, ?, ?, ?) ON CONFLICT(url)"
                          " DO UPDATE SET title = excluded.title, deleted = excluded.deleted, changed = excluded.changed",
                      "ssii", url, title, (long long) deleted, now_ms()))
            error = "Favourites could not be saved";
    } else if (strcmp(action, "list") != 0) error = "Unknown browser request";
    if (!error && !data) data = document(db);
    sqlite3_close(db);
    cJSON_Delete(request);
    return reply(data, error);
}

/* ---- WebDAV sync ---- */

struct buffer { char *data; size_t size; };

static size_t collect(char *chunk, size_t size, size_t count, void *target) {
    struct buffer *b = target;
    size_t n = size * count;
    char *grown = realloc(b->data, b->size + n + 1);
    if (!grown) return 0;
    b->data = grown;
    memcpy(b->data + b->size, chunk, n);
    b->size += n;
    b->data[b->size] = 0;
    return n;
}

/* One request to the folder's data file: GET when upload is NULL, else PUT. Returns the HTTP
 * status, or -1 with *error set when the connection failed. */
static long transfer(const char *url, const char *user, const char *secret, size_t secret_size,
                     const char *roots, size_t roots_size, const char *upload, struct buffer *out, const char **error) {
    CURL *curl = curl_easy_init();
    if (!curl) { *error = "Sync could not start"; return -1; }
    char *password = strndup(secret, secret_size);
    struct curl_blob blob = {(void *) roots, roots_size, CURL_BLOB_COPY};
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_USERNAME, user);
    curl_easy_setopt(curl, CURLOPT_PASSWORD, password);
    curl_easy_setopt(curl, CURLOPT_HTTPAUTH, CURLAUTH_BASIC);
    curl_easy_setopt(curl, CURLOPT_PROTOCOLS_STR, "https");
    curl_easy_setopt(curl, CURLOPT_CAINFO_BLOB, &blob);
    curl_easy_setopt(curl, CURLOPT_CAINFO, NULL);
    curl_easy_setopt(curl, CURLOPT_CAPATH, NULL);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 60L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, out);
    struct curl_slist *headers = NULL;
    if (upload) {
        headers = curl_slist_append(headers, "Content-Type: application/json");
        curl_easy_setopt(curl, CURLOPT_CUSTOMREQUEST, "PUT");
        curl_easy_setopt(curl, CURLOPT_POSTFIELDS, upload);
        curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    }
    CURLcode rc = curl_easy_perform(curl);
    long status = -1;
    if (rc == CURLE_PEER_FAILED_VERIFICATION || rc == CURLE_SSL_CACERT_BADFILE || rc == CURLE_SSL_CONNECT_ERROR)
        *error = "The WebDAV server's certificate is not trusted";
    else if (rc != CURLE_OK) *error = "The WebDAV server could not be reached";
    else curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_slist_free_all(headers);
    memset(password, 0, secret_size);
    free(password);
    curl_easy_cleanup(curl);
    return status;
}

/* Merges the folder's document into the store: a favourite's newer change wins (deletions stay
 * as marks), a visit keeps its newest time. */
static int merge(sqlite3 *db, cJSON *remote) {
    int ok = sqlite3_exec(db, "BEGIN", NULL, NULL, NULL) == SQLITE_OK;
    cJSON *item;
    cJSON_ArrayForEach(item, cJSON_GetObjectItemCaseSensitive(remote, "favourites")) {
        const char *url = text(item, "url");
        if (!web_address(url)) continue;
        ok = ok && run(db, "INSERT INTO favourites(url, title, deleted, changed) VALUES(?, ?, ?, ?) ON CONFLICT(url)"
                           " DO UPDATE SET title = excluded.title, deleted = excluded.deleted, changed = excluded.changed"
                           " WHERE excluded.changed > favourites.changed", "ssii", url, text(item, "title"),
                       (long long) cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(item, "deleted")),
                       (long long) cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(item, "changed")));
    }
    cJSON_ArrayForEach(item, cJSON_GetObjectItemCaseSensitive(remote, "visits")) {
        const char *url = text(item, "url");
        if (!web_address(url)) continue;
        ok = ok && run(db, "INSERT INTO visits(url, title, at) VALUES(?, ?, ?) ON CONFLICT(url) DO UPDATE SET"
                           " title = excluded.title, at = excluded.at WHERE excluded.at > visits.at", "ssi", url,
                       text(item, "title"), (long long) cJSON_GetNumberValue(cJSON_GetObjectItemCaseSensitive(item, "at")));
    }
    return sqlite3_exec(db, ok ? "COMMIT" : "ROLLBACK", NULL, NULL, NULL) == SQLITE_OK && ok;
}

static char *network(const char *path, const char *body, const char *secret, size_t secret_size,
                     const char *roots, size_t roots_size) {
    cJSON *settings = cJSON_Parse(body);
    const char *folder = text(settings, "folder"), *error = NULL;
    if (strncmp(folder, "https://", 8) != 0 || !*text(settings, "username")) {
        cJSON_Delete(settings);
        return reply(NULL, "Configure WebDAV sync first");
    }
    size_t n = strlen(folder);
    char *url = malloc(n + 32);
    sprintf(url, "%s%sbrowser-sync.json", folder, folder[n - 1] == '/' ? "" : "/");
    struct buffer remote = {NULL, 0};
    cJSON *data = NULL;
    long status = transfer(url, text(settings, "username"), secret, secret_size, roots, roots_size, NULL, &remote, &error);
    cJSON *received = status == 200 && remote.data ? cJSON_Parse(remote.data) : NULL;
    if (status == 401 || status == 403) error = "The WebDAV server refused the username or password";
    else if (status == 200 && !cJSON_IsObject(received)) error = "The sync file on the WebDAV server is damaged";
    else if (status != -1 && status != 200 && status != 404) error = "The WebDAV server could not be read";
    sqlite3 *db = error ? NULL : open_store(path);
    if (!error && (!db || (received && !merge(db, received)))) error = "Browser data could not be saved";
    if (!error) {
        data = document(db);
        char *merged = cJSON_PrintUnformatted(data);
        struct buffer ignored = {NULL, 0};
        status = transfer(url, text(settings, "username"), secret, secret_size, roots, roots_size, merged, &ignored, &error);
        if (!error && (status < 200 || status > 299)) error = "The WebDAV folder could not be written";
        free(ignored.data);
        cJSON_free(merged);
    }
    sqlite3_close(db);
    cJSON_Delete(received);
    free(remote.data);
    free(url);
    cJSON_Delete(settings);
    return reply(data, error);
}

/* ---- JNI ---- */

static jstring answer(JNIEnv *env, char *s) {
    jstring r = (*env)->NewStringUTF(env, s ? s : "{\"ok\":false,\"error\":\"Browser operation failed\"}");
    cJSON_free(s);
    return r;
}

JNIEXPORT jstring JNICALL Java_io_github_quatetix_browser_NativeBrowser_execute(
    JNIEnv *env, jobject self, jstring path, jstring request) {
    (void) self;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL), *r = (*env)->GetStringUTFChars(env, request, NULL);
    char *out = execute(p, r);
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, request, r);
    return answer(env, out);
}

JNIEXPORT jstring JNICALL Java_io_github_quatetix_browser_NativeBrowser_network(
    JNIEnv *env, jobject self, jstring path, jstring request, jbyteArray secret, jbyteArray roots) {
    (void) self;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL), *r = (*env)->GetStringUTFChars(env, request, NULL);
    jsize secret_size = (*env)->GetArrayLength(env, secret), roots_size = (*env)->GetArrayLength(env, roots);
    jbyte *s = (*env)->GetByteArrayElements(env, secret, NULL), *t = (*env)->GetByteArrayElements(env, roots, NULL);
    char *out = network(p, r, (const char *) s, (size_t) secret_size, (const char *) t, (size_t) roots_size);
    memset(s, 0, (size_t) secret_size);
    (*env)->ReleaseByteArrayElements(env, secret, s, 0);
    (*env)->ReleaseByteArrayElements(env, roots, t, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, request, r);
    return answer(env, out);
}
