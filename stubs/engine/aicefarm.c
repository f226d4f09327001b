/*
 * Stand-in for libaicefarm, the game's native engine, which this repo does not hold.
 *
 * It gives one JNI function for every native method that the Java side declares. Each call is
 * appended as one line to the file named by the environment variable AICEFARM_LOG: the method's
 * name, then its arguments, separated by tabs (tabs and line breaks inside strings are written as
 * \t and \n). Nothing is drawn or simulated.
 *
 * Answers are plain: true from nativeInit, nativeNeedOpenGLES2, nativeGLRender,
 * nativePurchaseComplete and nativeIsAdvertisingServiceAvailable, false from the other booleans,
 * 0 (Google Play) from nativeGetPrimaryPaymentSystem, "<service>_<key>" from
 * nativeGetAdvestingKeys. The file named by AICEFARM_ANSWERS, when it exists, plays the engine's
 * choices instead: a line "<method> <value>" (true/false, a number, or a string, possibly empty)
 * overrides that method's answer; the last such line counts.
 *
 * The one piece of state the Java side reads back: ChatClientAdapter.isLoginCompleted() is true
 * after handleLoginCompleted, false after handleLoginFailed, handleConnectionLost or a new
 * connection.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jboolean login_completed = JNI_FALSE;

static void write_string(FILE *f, JNIEnv *env, jstring s)
{
    if (s == NULL) {
        fputs("null", f);
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    for (const char *p = c; *p; p++) {
        if (*p == '\n')
            fputs("\\n", f);
        else if (*p == '\t')
            fputs("\\t", f);
        else
            fputc(*p, f);
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* sig: one letter an argument: b boolean, i int, l long, f float, d double, s String, o object */
static void record(JNIEnv *env, const char *name, const char *sig, ...)
{
    const char *path = getenv("AICEFARM_LOG");
    if (path == NULL)
        return;
    FILE *f = fopen(path, "a");
    if (f == NULL)
        return;
    fputs(name, f);
    va_list ap;
    va_start(ap, sig);
    for (const char *t = sig; *t; t++) {
        fputc('\t', f);
        switch (*t) {
        case 'b': fputs(va_arg(ap, int) ? "true" : "false", f); break;
        case 'i': fprintf(f, "%d", va_arg(ap, int)); break;
        case 'l': fprintf(f, "%lld", (long long)va_arg(ap, jlong)); break;
        case 'f':
        case 'd': fprintf(f, "%g", va_arg(ap, double)); break;
        case 's': write_string(f, env, va_arg(ap, jstring)); break;
        case 'o': {
            jobject o = va_arg(ap, jobject);
            if (o == NULL) {
                fputs("null", f);
                break;
            }
            jclass cls = (*env)->FindClass(env, "java/lang/Object");
            jmethodID to_string = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
            write_string(f, env, (jstring)(*env)->CallObjectMethod(env, o, to_string));
            break;
        }
        }
    }
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* Copies the value of the last line "<name> <value>" of the answers file into buf; 0 when there is none. */
static int answer(const char *name, char *buf, size_t size)
{
    const char *path = getenv("AICEFARM_ANSWERS");
    if (path == NULL)
        return 0;
    FILE *f = fopen(path, "r");
    if (f == NULL)
        return 0;
    char line[1024];
    size_t n = strlen(name);
    int found = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strncmp(line, name, n) == 0 && (line[n] == ' ' || line[n] == '\0')) {
            snprintf(buf, size, "%s", line[n] == ' ' ? line + n + 1 : "");
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static jboolean answer_bool(const char *name, jboolean def)
{
    char buf[1024];
    if (!answer(name, buf, sizeof buf))
        return def;
    return strcmp(buf, "true") == 0 ? JNI_TRUE : JNI_FALSE;
}

static jint answer_int(const char *name, jint def)
{
    char buf[1024];
    return answer(name, buf, sizeof buf) ? atoi(buf) : def;
}

static jstring advesting_key(JNIEnv *env, jstring serv, jstring key)
{
    char buf[1024];
    if (answer("nativeGetAdvestingKeys", buf, sizeof buf))
        return (*env)->NewStringUTF(env, buf);
    const char *s = serv ? (*env)->GetStringUTFChars(env, serv, NULL) : NULL;
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    snprintf(buf, sizeof buf, "%s_%s", s ? s : "", k ? k : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, serv, s);
    if (k)
        (*env)->ReleaseStringUTFChars(env, key, k);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeIsProduction(JNIEnv *env, jobject self)
{
    record(env, "nativeIsProduction", "");
    return answer_bool("nativeIsProduction", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeCreate(JNIEnv *env, jobject self)
{
    record(env, "nativeCreate", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeDestroy(JNIEnv *env, jobject self)
{
    record(env, "nativeDestroy", "");
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeInit(JNIEnv *env, jobject self)
{
    record(env, "nativeInit", "");
    return answer_bool("nativeInit", JNI_TRUE);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeIsDisableSleep(JNIEnv *env, jobject self)
{
    record(env, "nativeIsDisableSleep", "");
    return answer_bool("nativeIsDisableSleep", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetPaths(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    record(env, "nativeSetPaths", "sss", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeLowMemoryStorage(JNIEnv *env, jobject self)
{
    record(env, "nativeLowMemoryStorage", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetMemoryInfo(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
    record(env, "nativeSetMemoryInfo", "iii", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeUpdateMemoryInfo(JNIEnv *env, jobject self)
{
    record(env, "nativeUpdateMemoryInfo", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetPlatformInfo(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jstring a4)
{
    record(env, "nativeSetPlatformInfo", "sssss", a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnGLInit(JNIEnv *env, jobject self, jint a0, jint a1)
{
    record(env, "nativeOnGLInit", "ii", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnPause(JNIEnv *env, jobject self)
{
    record(env, "nativeOnPause", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnResume(JNIEnv *env, jobject self)
{
    record(env, "nativeOnResume", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnStart(JNIEnv *env, jobject self)
{
    record(env, "nativeOnStart", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnStop(JNIEnv *env, jobject self)
{
    record(env, "nativeOnStop", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnTerminate(JNIEnv *env, jobject self)
{
    record(env, "nativeOnTerminate", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnLowMemory(JNIEnv *env, jobject self)
{
    record(env, "nativeOnLowMemory", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnGLResize(JNIEnv *env, jobject self, jint a0, jint a1)
{
    record(env, "nativeOnGLResize", "ii", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnGLDeinit(JNIEnv *env, jobject self)
{
    record(env, "nativeOnGLDeinit", "");
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeGLRender(JNIEnv *env, jobject self)
{
    record(env, "nativeGLRender", "");
    return answer_bool("nativeGLRender", JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeMotionAppendPoint(JNIEnv *env, jobject self, jint a0, jfloat a1, jfloat a2)
{
    record(env, "nativeMotionAppendPoint", "iff", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeMotionSend(JNIEnv *env, jobject self)
{
    record(env, "nativeMotionSend", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeMotionDown(JNIEnv *env, jobject self, jboolean a0)
{
    record(env, "nativeMotionDown", "b", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeMotionMove(JNIEnv *env, jobject self)
{
    record(env, "nativeMotionMove", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeMotionUp(JNIEnv *env, jobject self)
{
    record(env, "nativeMotionUp", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetTouchSlop(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeSetTouchSlop", "i", a0);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeOnBackPressed(JNIEnv *env, jobject self)
{
    record(env, "nativeOnBackPressed", "");
    return answer_bool("nativeOnBackPressed", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeDeviceInfo(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jdouble a3, jdouble a4, jdouble a5)
{
    record(env, "nativeDeviceInfo", "iiiddd", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetLanguageCode(JNIEnv *env, jobject self, jstring a0)
{
    record(env, "nativeSetLanguageCode", "s", a0);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeIsAdvertisingServiceAvailable(JNIEnv *env, jobject self, jstring a0)
{
    record(env, "nativeIsAdvertisingServiceAvailable", "s", a0);
    return answer_bool("nativeIsAdvertisingServiceAvailable", JNI_TRUE);
}

JNIEXPORT jstring JNICALL Java_com_ralvanex_acountry_GameMain_nativeGetAdvestingKeys(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    record(env, "nativeGetAdvestingKeys", "ss", a0, a1);
    return advesting_key(env, a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetNotificationCustomData(JNIEnv *env, jobject self, jstring a0, jboolean a1)
{
    record(env, "nativeSetNotificationCustomData", "sb", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeSetSkipTerminate(JNIEnv *env, jobject self, jboolean a0)
{
    record(env, "nativeSetSkipTerminate", "b", a0);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeNeedOpenGLES2(JNIEnv *env, jobject self)
{
    record(env, "nativeNeedOpenGLES2", "");
    return answer_bool("nativeNeedOpenGLES2", JNI_TRUE);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeNeed3dRendering(JNIEnv *env, jobject self)
{
    record(env, "nativeNeed3dRendering", "");
    return answer_bool("nativeNeed3dRendering", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_nativeGCMSetRegistrationId(JNIEnv *env, jobject self, jstring a0)
{
    record(env, "nativeGCMSetRegistrationId", "s", a0);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_GameMain_nativeHandleUrl(JNIEnv *env, jobject self, jstring a0)
{
    record(env, "nativeHandleUrl", "s", a0);
    return answer_bool("nativeHandleUrl", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_GameMain_setDeviceProxy(JNIEnv *env, jobject self, jstring a0)
{
    record(env, "setDeviceProxy", "s", a0);
}

JNIEXPORT jint JNICALL Java_com_ralvanex_acountry_GameMain_nativeGetPrimaryPaymentSystem(JNIEnv *env, jobject self)
{
    record(env, "nativeGetPrimaryPaymentSystem", "");
    return answer_int("nativeGetPrimaryPaymentSystem", 0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnLoginRequestComplete(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3)
{
    record(env, "nativeOnLoginRequestComplete", "ssss", a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnLoginRequestError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnLoginRequestError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeRefreshFriends(JNIEnv *env, jobject self)
{
    record(env, "nativeRefreshFriends", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnFriendsRequestComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnFriendsRequestComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnFriendsRequestError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnFriendsRequestError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnSendToWallComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnSendToWallComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnSendToWallError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnSendToWallError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnQueryRequestsComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnQueryRequestsComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnQueryRequestsError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnQueryRequestsError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnSendAchievementComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnSendAchievementComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnSendAchievementError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnSendAchievementError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnLogoutComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnLogoutComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnLogoutError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnLogoutError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnUnregisterComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnUnregisterComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnUnregisterError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnUnregisterError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnSendScoreComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnSendScoreComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnSendScoreError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnSendScoreError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnInviteFriendComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnInviteFriendComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnInviteFriendError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnInviteFriendError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnShowInviteFriendComplete(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    record(env, "nativeOnShowInviteFriendComplete", "ss", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnShowInviteFriendError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnShowInviteFriendError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnUsersProfilesRequestComplete(JNIEnv *env, jobject self, jstring a0, jlong a1)
{
    record(env, "nativeOnUsersProfilesRequestComplete", "sl", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnUsersProfilesRequestError(JNIEnv *env, jobject self, jint a0, jlong a1)
{
    record(env, "nativeOnUsersProfilesRequestError", "il", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnQuerySocialLeaderboardComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnQuerySocialLeaderboardComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnQuerySocialLeaderboardError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnQuerySocialLeaderboardError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnCheckUserFriendsPermissionComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnCheckUserFriendsPermissionComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnCheckUserFriendsPermissionError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnCheckUserFriendsPermissionError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnQueryUserFriendsPermissionComplete(JNIEnv *env, jobject self)
{
    record(env, "nativeOnQueryUserFriendsPermissionComplete", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeOnQueryUserFriendsPermissionError(JNIEnv *env, jobject self, jint a0)
{
    record(env, "nativeOnQueryUserFriendsPermissionError", "i", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_NetworkAdapter_nativeNotifyLogout(JNIEnv *env, jobject self)
{
    record(env, "nativeNotifyLogout", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleConnectionCompleted(JNIEnv *env, jobject self)
{
    record(env, "handleConnectionCompleted", "");
    login_completed = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleConnectionFailed(JNIEnv *env, jobject self)
{
    record(env, "handleConnectionFailed", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleConnectionLost(JNIEnv *env, jobject self)
{
    record(env, "handleConnectionLost", "");
    login_completed = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleLoginCompleted(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "handleLoginCompleted", "l", a0);
    login_completed = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleLoginFailed(JNIEnv *env, jobject self)
{
    record(env, "handleLoginFailed", "");
    login_completed = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleMessageReceived(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    record(env, "handleMessageReceived", "ss", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleCommandMessageReceived(JNIEnv *env, jobject self, jstring a0)
{
    record(env, "handleCommandMessageReceived", "s", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleChatJoinCompleted(JNIEnv *env, jobject self, jstring a0, jstring a1)
{
    record(env, "handleChatJoinCompleted", "ss", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_handleChatJoinFailed(JNIEnv *env, jobject self)
{
    record(env, "handleChatJoinFailed", "");
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_ChatClientAdapter_isLoginCompleted(JNIEnv *env, jobject self)
{
    record(env, "isLoginCompleted", "");
    return login_completed;
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_PlatformUI_nativeOnEditorEnterPressed(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "nativeOnEditorEnterPressed", "l", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_PlatformUI_nativeOnEditorTextChange(JNIEnv *env, jobject self, jlong a0, jstring a1)
{
    record(env, "nativeOnEditorTextChange", "ls", a0, a1);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_PlatformUI_nativeOnSoftKeyboardHide(JNIEnv *env, jobject self, jlong a0)
{
    record(env, "nativeOnSoftKeyboardHide", "l", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_PlatformUI_nativeOnHeadTrackingData(JNIEnv *env, jobject self, jfloat a0, jfloat a1, jfloat a2)
{
    record(env, "nativeOnHeadTrackingData", "fff", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_PlatformUI_nativeOnVideoEnded(JNIEnv *env, jobject self, jboolean a0)
{
    record(env, "nativeOnVideoEnded", "b", a0);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_iap_InAppPurchase_nativePurchaseError(JNIEnv *env, jobject self, jstring a0, jlong a1)
{
    record(env, "nativePurchaseError", "sl", a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_ralvanex_acountry_iap_InAppPurchase_nativePurchaseComplete(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    record(env, "nativePurchaseComplete", "sss", a0, a1, a2);
    return answer_bool("nativePurchaseComplete", JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_iap_InAppPurchase_nativeOnLoadPrices(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2)
{
    record(env, "nativeOnLoadPrices", "ooo", a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_FacebookDelegate_nativeFBinPrefs(JNIEnv *env, jobject self)
{
    record(env, "nativeFBinPrefs", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_FacebookDelegate_nativeRegisterExternLaunchNetworkFb(JNIEnv *env, jobject self)
{
    record(env, "nativeRegisterExternLaunchNetworkFb", "");
}

JNIEXPORT void JNICALL Java_com_ralvanex_acountry_socnetapi_FacebookDelegate_nativeResetLastNetwork(JNIEnv *env, jobject self)
{
    record(env, "nativeResetLastNetwork", "");
}
