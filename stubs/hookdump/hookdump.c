/*
 * Stand-in for the thread profiler's native library "hookdump", which can't be had here. It hooks
 * nothing: a watcher thread polls this process's threads in /proc/self/task and reports each one
 * that appears or ends, to the log file and to the ThreadCreationCallbackHelper. It also holds the
 * memory test's native blocks and dumps the caller's native stack with glibc's backtrace.
 */
#include <jni.h>

#include <dirent.h>
#include <execinfo.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_TASKS 4096
#define POLL_INTERVAL_US 10000
#define MEMORY_BLOCK_SIZE (1024 * 1024)
#define MAX_STACK_FRAMES 64

typedef struct {
    long tid;
    char name[32];
} task_t;

static JavaVM *g_vm;
static FILE *g_log;
static jobject g_helper;
static jmethodID g_on_created;
static jmethodID g_on_exiting;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_creations;
static size_t g_creations_len;

static char **g_blocks;
static int g_block_slots;
static int g_block_count;

/* Reads the thread's name; returns 0, leaving the name as it was, when the thread has ended. */
static int read_name(task_t *task) {
    char path[64];
    char name[sizeof(task->name)];
    FILE *comm;
    int found;
    snprintf(path, sizeof(path), "/proc/self/task/%ld/comm", task->tid);
    comm = fopen(path, "r");
    if (comm == NULL) {
        return 0;
    }
    found = fgets(name, sizeof(name), comm) != NULL;
    fclose(comm);
    if (found) {
        name[strcspn(name, "\n")] = '\0';
        strcpy(task->name, name);
    }
    return found;
}

/* Reads this process's threads with their names; returns how many. */
static int read_tasks(task_t *tasks, int max) {
    DIR *dir = opendir("/proc/self/task");
    struct dirent *entry;
    int n = 0;
    if (dir == NULL) {
        return 0;
    }
    while (n < max && (entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] < '0' || entry->d_name[0] > '9') {
            continue;
        }
        tasks[n].tid = atol(entry->d_name);
        if (read_name(&tasks[n])) {
            n++;
        }
    }
    closedir(dir);
    return n;
}

static int find_task(const task_t *tasks, int n, long tid) {
    int i;
    for (i = 0; i < n; i++) {
        if (tasks[i].tid == tid) {
            return 1;
        }
    }
    return 0;
}

/* Writes a line for the event, records creations, and calls the helper where there is one. */
static void report(JNIEnv *env, const char *event, const task_t *task, jmethodID method) {
    char line[128];
    char stamp[32];
    struct timeval now;
    struct tm tm;
    jbyteArray name;
    int len;

    gettimeofday(&now, NULL);
    localtime_r(&now.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    len = snprintf(line, sizeof(line), "tid=%ld name=%s\n", task->tid, task->name);

    pthread_mutex_lock(&g_lock);
    fprintf(g_log, "%s.%03ld %s %s", stamp, (long) (now.tv_usec / 1000), event, line);
    fflush(g_log);
    if (strcmp(event, "created") == 0) {
        char *grown = realloc(g_creations, g_creations_len + len);
        if (grown != NULL) {
            g_creations = grown;
            memcpy(g_creations + g_creations_len, line, len);
            g_creations_len += len;
        }
    }
    pthread_mutex_unlock(&g_lock);

    if (g_helper == NULL) {
        return;
    }
    len = (int) strlen(task->name);
    name = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, name, 0, len, (const jbyte *) task->name);
    (*env)->CallVoidMethod(env, g_helper, method, (jlong) task->tid, name, NULL, NULL, NULL);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, name);
}

static task_t g_tasks_a[MAX_TASKS];
static task_t g_tasks_b[MAX_TASKS];
static int g_hook_task_count;

static void *watch_threads(void *arg) {
    JNIEnv *env;
    task_t *known = g_tasks_a;
    task_t *now = g_tasks_b;
    int known_count = g_hook_task_count;
    (void) arg;

    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    for (;;) {
        int now_count;
        int i;
        task_t *swap;
        usleep(POLL_INTERVAL_US);
        now_count = read_tasks(now, MAX_TASKS);
        for (i = 0; i < now_count; i++) {
            if (!find_task(known, known_count, now[i].tid)) {
                /* a new thread names itself just after it starts: give it that time */
                usleep(POLL_INTERVAL_US);
                read_name(&now[i]);
                report(env, "created", &now[i], g_on_created);
            }
        }
        for (i = 0; i < known_count; i++) {
            if (!find_task(now, now_count, known[i].tid)) {
                report(env, "exiting", &known[i], g_on_exiting);
            }
        }
        swap = known;
        known = now;
        now = swap;
        known_count = now_count;
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL
Java_com_tencent_droidthreadprofiler_ThreadProfiler__1doHook(JNIEnv *env, jclass clazz,
                                                             jstring filePath, jobject helper) {
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    pthread_t watcher;
    (void) clazz;

    g_log = fopen(path, "a");
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (g_log == NULL) {
        return JNI_FALSE;
    }
    (*env)->GetJavaVM(env, &g_vm);
    if (helper != NULL) {
        jclass helperClass = (*env)->GetObjectClass(env, helper);
        g_helper = (*env)->NewGlobalRef(env, helper);
        g_on_created = (*env)->GetMethodID(env, helperClass, "_onThreadCreated", "(J[B[B[B[B)V");
        g_on_exiting = (*env)->GetMethodID(env, helperClass, "_onThreadExiting", "(J[B[B[B[B)V");
    }
    /* the threads alive when the hook begins are the baseline */
    g_hook_task_count = read_tasks(g_tasks_a, MAX_TASKS);
    if (pthread_create(&watcher, NULL, watch_threads, NULL) != 0) {
        return JNI_FALSE;
    }
    pthread_detach(watcher);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_tencent_droidthreadprofiler_ThreadProfiler__1getThreadsCount(JNIEnv *env, jclass clazz) {
    DIR *dir = opendir("/proc/self/task");
    struct dirent *entry;
    jint count = 0;
    (void) env;
    (void) clazz;
    if (dir == NULL) {
        return 0;
    }
    while ((entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] >= '0' && entry->d_name[0] <= '9') {
            count++;
        }
    }
    closedir(dir);
    return count;
}

JNIEXPORT jbyteArray JNICALL
Java_com_tencent_droidthreadprofiler_ThreadProfiler__1getThreadsCreateStack(JNIEnv *env, jclass clazz) {
    jbyteArray result;
    (void) clazz;
    pthread_mutex_lock(&g_lock);
    result = (*env)->NewByteArray(env, (jsize) g_creations_len);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) g_creations_len, (const jbyte *) g_creations);
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_tencent_droidthreadprofiler_ThreadProfiler__1dumpNativeStack(JNIEnv *env, jclass clazz) {
    void *frames[MAX_STACK_FRAMES];
    int count = backtrace(frames, MAX_STACK_FRAMES);
    char **symbols = backtrace_symbols(frames, count);
    size_t size = 1;
    char *text;
    jstring result;
    int i;
    (void) clazz;

    if (symbols == NULL) {
        return (*env)->NewStringUTF(env, "");
    }
    for (i = 0; i < count; i++) {
        size += strlen(symbols[i]) + 1;
    }
    text = calloc(size, 1);
    for (i = 0; i < count; i++) {
        strcat(text, symbols[i]);
        strcat(text, "\n");
    }
    result = (*env)->NewStringUTF(env, text);
    free(text);
    free(symbols);
    return result;
}

JNIEXPORT void JNICALL
Java_com_tencent_droidthreadprofiler_ThreadProfiler__1doMemoryTestBlockInit(JNIEnv *env, jclass clazz,
                                                                            jint count) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&g_lock);
    while (g_block_count > 0) {
        munmap(g_blocks[--g_block_count], MEMORY_BLOCK_SIZE);
    }
    free(g_blocks);
    g_blocks = calloc(count > 0 ? count : 1, sizeof(char *));
    g_block_slots = count > 0 ? count : 0;
    pthread_mutex_unlock(&g_lock);
}

/* Command 1 allocates a block into the next free slot, command 0 frees the newest. */
JNIEXPORT jint JNICALL
Java_com_tencent_droidthreadprofiler_ThreadProfiler__1doMemoryTest(JNIEnv *env, jclass clazz,
                                                                   jint command, jint threadCount) {
    jint count;
    (void) env;
    (void) clazz;
    (void) threadCount;
    pthread_mutex_lock(&g_lock);
    if (command == 1 && g_block_count < g_block_slots) {
        /* mapped rather than malloc'd, so that freeing gives the pages back at once */
        char *block = mmap(NULL, MEMORY_BLOCK_SIZE, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
        if (block != MAP_FAILED) {
            memset(block, 1, MEMORY_BLOCK_SIZE);
            g_blocks[g_block_count++] = block;
        }
    } else if (command == 0 && g_block_count > 0) {
        munmap(g_blocks[--g_block_count], MEMORY_BLOCK_SIZE);
    }
    count = g_block_count;
    pthread_mutex_unlock(&g_lock);
    return count;
}
