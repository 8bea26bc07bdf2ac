// Stand-in for libFileDownloader, the native P2P engine that BtDownloader loads, which cannot be
// had here. It has only the JNI methods BtDownloader calls and hands the torrent work to Debian's
// libtorrent-rasterbar. It listens on 127.0.0.1 only, with DHT, local peer discovery, UPnP and
// NAT-PMP off, and sends its events to BtDownloader.onP2PEngineEvent from a native thread.
#include <jni.h>

#include <libtorrent/alert_types.hpp>
#include <libtorrent/magnet_uri.hpp>
#include <libtorrent/session.hpp>
#include <libtorrent/torrent_status.hpp>

#include <atomic>
#include <map>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

#define BT_METHOD(type, name) \
    extern "C" JNIEXPORT type JNICALL Java_com_alvilin_plugincenter_service_downloader_BtDownloader_##name

namespace {

// The engine's event codes, as BtDownloader reads them.
const int MSG_DOWNLOAD_STATUS = 1, MSG_ENGINE_STATUS = 5;
const int DOWNLOAD_STATUS_END = 0, FAILED = -1;

JavaVM *gVm;
jobject gDownloader;
jmethodID gOnEvent;
// Left to the process's end, never destroyed while the alert thread may run.
lt::session *gSession;
std::thread *gAlertThread;
std::atomic<bool> gRunning(false);
std::mutex gLock;
// Keyed by the exact magnet given to Start: BtDownloader's maps are keyed by it.
std::map<std::string, lt::torrent_handle> gTorrents;

std::string toString(JNIEnv *env, jstring str) {
    const char *chars = env->GetStringUTFChars(str, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(str, chars);
    return result;
}

void sendEvent(JNIEnv *env, int msg, int ext1, float ext2, const std::string &magnet) {
    jstring str = env->NewStringUTF(magnet.c_str());
    env->CallVoidMethod(gDownloader, gOnEvent, msg, ext1, ext2, str);
    env->DeleteLocalRef(str);
}

// Runs action on the magnet's entry in gTorrents: 0, or -1 for a magnet the engine does not hold.
template <typename Action>
jint withTorrent(JNIEnv *env, jstring magnet, Action action) {
    std::lock_guard<std::mutex> lock(gLock);
    auto it = gTorrents.find(toString(env, magnet));
    if (it == gTorrents.end())
        return FAILED;
    action(it);
    return 0;
}

std::string magnetOf(const lt::torrent_handle &handle) {
    std::lock_guard<std::mutex> lock(gLock);
    for (auto &entry : gTorrents) {
        if (entry.second == handle)
            return entry.first;
    }
    return "";
}

void readAlerts() {
    JNIEnv *env;
    gVm->AttachCurrentThreadAsDaemon(reinterpret_cast<void **>(&env), nullptr);
    std::vector<lt::alert *> alerts;
    while (gRunning) {
        gSession->wait_for_alert(std::chrono::milliseconds(200));
        gSession->pop_alerts(&alerts);
        for (lt::alert *alert : alerts) {
            if (auto *finished = lt::alert_cast<lt::torrent_finished_alert>(alert))
                sendEvent(env, MSG_DOWNLOAD_STATUS, DOWNLOAD_STATUS_END, 100, magnetOf(finished->handle));
            else if (auto *error = lt::alert_cast<lt::torrent_error_alert>(alert))
                sendEvent(env, MSG_DOWNLOAD_STATUS, FAILED, 0, magnetOf(error->handle));
        }
    }
    gVm->DetachCurrentThread();
}

}  // namespace

// Ends the session and its alert thread; the torrents' files stay.
BT_METHOD(jint, Release)(JNIEnv *env, jobject) {
    if (gSession) {
        gRunning = false;
        gAlertThread->join();
        delete gAlertThread;
        std::lock_guard<std::mutex> lock(gLock);
        delete gSession;
        gSession = nullptr;
        gTorrents.clear();
        env->DeleteGlobalRef(gDownloader);
    }
    return 0;
}

BT_METHOD(jint, Create)(JNIEnv *env, jobject thiz) {
    Java_com_alvilin_plugincenter_service_downloader_BtDownloader_Release(env, thiz);
    env->GetJavaVM(&gVm);
    gDownloader = env->NewGlobalRef(thiz);
    gOnEvent = env->GetMethodID(env->GetObjectClass(thiz), "onP2PEngineEvent", "(IIFLjava/lang/String;)V");
    lt::settings_pack settings;
    settings.set_str(lt::settings_pack::listen_interfaces, "127.0.0.1:0");
    settings.set_bool(lt::settings_pack::enable_dht, false);
    settings.set_bool(lt::settings_pack::enable_lsd, false);
    settings.set_bool(lt::settings_pack::enable_upnp, false);
    settings.set_bool(lt::settings_pack::enable_natpmp, false);
    // Peers dropped by a pause are called again at once on resume, not a minute later.
    settings.set_int(lt::settings_pack::min_reconnect_time, 1);
    settings.set_int(lt::settings_pack::alert_mask, lt::alert_category::status | lt::alert_category::error);
    gSession = new lt::session(settings);
    gRunning = true;
    gAlertThread = new std::thread(readAlerts);
    return 0;
}

BT_METHOD(jint, Start)(JNIEnv *env, jobject, jstring jmagnet, jstring jpath) {
    // A magnet the engine already holds is resumed, not added twice.
    if (withTorrent(env, jmagnet, [](auto it) { it->second.resume(); }) == 0)
        return 0;
    std::string magnet = toString(env, jmagnet);
    {
        std::lock_guard<std::mutex> lock(gLock);
        lt::error_code ec;
        lt::add_torrent_params params = lt::parse_magnet_uri(magnet, ec);
        if (!ec && gSession) {
            params.save_path = toString(env, jpath);
            params.flags &= ~(lt::torrent_flags::auto_managed | lt::torrent_flags::paused);
            lt::torrent_handle handle = gSession->add_torrent(std::move(params), ec);
            if (!ec) {
                gTorrents[magnet] = handle;
                return 0;
            }
        }
    }
    sendEvent(env, MSG_ENGINE_STATUS, FAILED, 0, magnet);
    return FAILED;
}

// The torrent's files stay.
BT_METHOD(jint, Stop)(JNIEnv *env, jobject, jstring magnet) {
    return withTorrent(env, magnet, [](auto it) {
        gSession->remove_torrent(it->second);
        gTorrents.erase(it);
    });
}

BT_METHOD(jint, Pause)(JNIEnv *env, jobject, jstring magnet) {
    return withTorrent(env, magnet, [](auto it) { it->second.pause(); });
}

BT_METHOD(jint, Resume)(JNIEnv *env, jobject, jstring magnet) {
    return withTorrent(env, magnet, [](auto it) { it->second.resume(); });
}

// A paused session keeps every torrent still, also those added after the pause.
BT_METHOD(jint, PauseAll)(JNIEnv *, jobject) {
    if (!gSession)
        return FAILED;
    gSession->pause();
    return 0;
}

BT_METHOD(jint, ResumeAll)(JNIEnv *, jobject) {
    if (!gSession)
        return FAILED;
    gSession->resume();
    return 0;
}

// A percent, exactly 100 once finished; -1 for a magnet not held or a torrent in error.
BT_METHOD(jfloat, GetProgress)(JNIEnv *env, jobject, jstring magnet) {
    float progress = FAILED;
    withTorrent(env, magnet, [&progress](auto it) {
        lt::torrent_status status = it->second.status();
        if (!status.errc)
            progress = status.has_metadata && status.is_finished ? 100 : status.progress_ppm / 10000.0f;
    });
    return progress;
}
