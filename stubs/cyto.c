/* Stand-in for the game's native library: logs what PurchaseManager tells the game. */
#include <jni.h>

static void say(JNIEnv *env, const char *tag, jstring message) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	(*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
			(*env)->NewStringUTF(env, tag), message);
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_melrorio_Cyto_PurchaseManager_##name
#define NOTIFY(name) NATIVE(name)(JNIEnv *env, jclass cls, jstring s) { say(env, #name, s); }
NOTIFY(nativeNotifyPurchaseFinishedSuccess)
NOTIFY(nativeNotifyPurchaseFinishedFailed)
NOTIFY(nativeNotifyPurchaseRestoreSuccess)

NATIVE(showNativeBlockAlert)(JNIEnv *env, jclass cls, jstring title, jstring message) {
	say(env, "showNativeBlockAlert", title);
	say(env, "showNativeBlockAlert", message);
}
