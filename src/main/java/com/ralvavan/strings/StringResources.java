/*
 * Holds named int constants, grouped in the nested class Strings, which callers read as
 * StringResources.Strings followed by the constant's name. The outer class is final and has no
 * members of its own; it only serves as the namespace.
 */
package com.ralvavan.strings;

/*
 * String resource ids.
 */
public final class StringResources {

    /**
     * Static nested class, so its constants are reached without any instance; every field is
     * public static final int.
     */
    public static final class Strings {
        /**
         * Fields given a literal initializer are compile-time constants, so javac copies their
         * values into the classes that use them, and a changed value here takes effect there only
         * after those classes are recompiled; they can also serve as switch case labels.
         */
        public static final int request_send_successful = 2131165681;

        public static final int utils_back = 2131165356;

        public static final int yes = 2131165359;

        public static final int no = 2131165319;

        public static final int rate_title = 2131165231;

        public static final int rate_message = 2131165230;

        public static final int rate = 2131165227;

        public static final int rate_later = 2131165229;

        public static final int rate_cancel = 2131165228;

        public static final int appirator_app_title = 2131165834;

        public static final int appirator_market_url = 2131165835;

        public static final int utils_cancel = 2131165399;

        public static final int download_task_label_downloading = 2131165398;

        public static final int utils_error = 2131165357;

        public static final int afutils_unzip_task_progress_done = 2131165576;

        public static final int afutils_unzip_task_progress_rm_old = 2131165577;

        public static final int afutils_unzip_task_progress_unziping = 2131165578;

        public static final int utlis_error = 2131165768;

        public static final int utils_extracting = 2131165643;

        public static final int download_task_label_download_finished = 2131165592;

        public static final int download_task_error_no_space_sdard = 2131165591;

        public static final int download_task_error_no_enough_space_sdard = 2131165590;

        public static final int download_task_error_connection_lost = 2131165589;

        public static final int download_error = 2131165581;

        public static final int download_error_device_not_found = 2131165583;

        public static final int download_error_cannot_resume = 2131165582;

        public static final int download_error_http_data_error = 2131165585;

        public static final int download_error_file_already_exists = 2131165584;

        public static final int download_error_insufficient_space = 2131165586;

        public static final int download_error_too_many_redirects = 2131165587;

        public static final int download_error_unhandled_http_code = 2131165588;

        public static final int error_no_connection = 2131165595;

        public static final int error_connection_lost = 2131165593;

        public static final int error_no_active_connection = 2131165594;

        public static final int error_not_enough_space_sdard = 2131165596;

        public static final int confirm_cancel = 2131165580;

        public static final int downloads_complete = 2131165658;

        public static final int connection_failed = 2131165656;

        public static final int afau_cameraview_no_camera_error = 2131165400;
        public static final int afau_cameraview_single_camera_error = 2131165401;
        public static final int afau_clipping_saved = 2131165402;
        public static final int afau_device_compatibility_error = 2131165403;

        public static final int unzip_task_error_nospace = 2131165641;
        public static final int unzip_task_error_filenotfound = 2131165640;
        public static final int unzip_task_error_ziperror = 2131165642;
        public static final int unzip_task_error_cancelled = 2131165639;

        public static final int task_notif_pending_download = 2131165635;
        public static final int task_notif_pending_downloads = 2131165636;
        public static final int unzip_ioerror = 2131165638;

        public static final int afinappa_subs = 2131165575;
        /**
         * These three are declared without an initializer and assigned in the static block, so
         * they are not constant variables: users read them at run time, and they cannot appear as
         * case labels or annotation values.
         */
        public static final int afinappa_description;
        public static final int afinappa_error;
        public static final int afinappa_sandbox_invalid_sku;

        static {
            // Each blank static final must be assigned exactly once in this block, or the class
            // does not compile.
            afinappa_description = 2131165572;
            afinappa_error = 2131165573;
            afinappa_sandbox_invalid_sku = 2131165574;
        }

    }
}
