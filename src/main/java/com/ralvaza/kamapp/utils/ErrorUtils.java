/*
 * Turns numeric server response codes into localized, user-facing text. The parseError method
 * looks each known code up in a switch and loads the matching string resource through the
 * Resources it is given, so the caller needs access to the app's resources. Any code with no case
 * falls to a generic unknown-error text with the number appended, so every input produces some
 * message. Most cases run in ascending order; the one out of place is marked where it sits.
 */
package com.ralvaza.kamapp.utils;

import android.content.res.Resources;

import com.ralvaza.kamapp.R;

public class ErrorUtils {




    /**
     * The code is matched exactly, with no range handling, so zero, negative or unlisted values
     * all reach default. For example, parseError(resources, 4000006) returns the text of
     * response_code_sign_in_wrong_user_credentials. The resources argument is used in every branch
     * and must not be null.
     */
    public static  String parseError(Resources resources, int error_code)
    {


        // Left uninitialized because every branch, including default, assigns it before the break;
        // that is what lets the final return compile.
        String error;

        switch (error_code)
        {

            // Codes 4000001 to 4000007 load the sign-in resources, covering a missing user id,
            // password or organization id, a wrong secret, organization id or credentials, and an
            // invalid token.
            case 4000001:
                error = resources.getString(R.string.response_code_sign_in_no_user_id);
                break;
            case 4000002:
                error = resources.getString(R.string.response_code_sign_in_no_password);
                break;
            case 4000003:
                error = resources.getString(R.string.response_code_sign_in_no_organization_id);
                break;
            case 4000004:
                error = resources.getString(R.string.response_code_sign_in_wrong_secret);
                break;
            case 4000005:
                error = resources.getString(R.string.response_code_sign_in_wrong_organization_id);
                break;
            case 4000006:
                error = resources.getString(R.string.response_code_sign_in_wrong_user_credentials);
                break;
            case 4000007:
                error = resources.getString(R.string.response_code_sign_in_invalid_token);
                break;
            // Codes 4000008 to 4000011 load the profile and password update resources: invalid
            // name, invalid file, wrong current password and wrong new password.
            case 4000008:
                error = resources.getString(R.string.response_code_update_profile_invalid_name);
                break;
            case 4000009:
                error = resources.getString(R.string.response_code_update_profile_invalid_file);
                break;
            case 4000010:
                error = resources.getString(R.string.response_code_update_password_wrong_current_password);
                break;
            case 4000011:
                error = resources.getString(R.string.response_code_update_password_wrong_new_password);
                break;
            // Codes 4000012 to 4000015 load room update and leave-room resources, each naming a
            // wrong room id, room name or file.
            case 4000012:
                error = resources.getString(R.string.response_code_update_room_wrong_room_id);
                break;
            case 4000013:
                error = resources.getString(R.string.response_code_update_room_wrong_room_name);
                break;
            case 4000014:
                error = resources.getString(R.string.response_code_update_room_wrong_file);
                break;
            case 4000015:
                error = resources.getString(R.string.response_code_leave_room_wrong_room_id);
                break;
            // Codes 4000016 to 4000019 load the online-status, user, group and room detail
            // resources for an invalid id.
            case 4000016:
                error = resources.getString(R.string.response_code_get_online_status_invalid_user_id);
                break;
            case 4000017:
                error = resources.getString(R.string.response_code_user_detail_invalid_user_id);
                break;
            case 4000018:
                error = resources.getString(R.string.response_code_group_detail_invalid_group_id);
                break;
            case 4000019:
                error = resources.getString(R.string.response_code_room_detail_invalid_room_id);
                break;
            // Codes 4000020 to 4000024 load the favorites resources. 4000022 is the one for a
            // message id that already exists in favorites.
            case 4000020:
                error = resources.getString(R.string.response_code_add_to_favorite_no_message_id);
                break;
            case 4000021:
                error = resources.getString(R.string.response_code_add_to_favorite_invalid_message_id);
                break;
            case 4000022:
                error = resources.getString(R.string.response_code_add_to_favorite_existed_message_id);
                break;
            case 4000023:
                error = resources.getString(R.string.response_code_remove_from_favorite_no_message_id);
                break;
            case 4000024:
                error = resources.getString(R.string.response_code_remove_from_favorite_invalid_message_id);
                break;
            // Codes 4000025 to 4000028 load resources for adding users to, or removing users from,
            // a room with a wrong room or user id.
            case 4000025:
                error = resources.getString(R.string.response_code_add_user_to_room_wrong_room_id);
                break;
            case 4000026:
                error = resources.getString(R.string.response_code_add_user_to_room_wrong_user_id);
                break;
            case 4000027:
                error = resources.getString(R.string.response_code_remove_users_from_room_wrong_room_id);
                break;
            case 4000028:
                error = resources.getString(R.string.response_code_remove_users_from_room_wrong_user_id);
                break;
            // Codes 4000029 to 4000032 load the forward-message, push-token and sticker resources.
            case 4000029:
                error = resources.getString(R.string.response_code_forward_message_invalid_chat_id);
                break;
            case 4000030:
                error = resources.getString(R.string.response_code_forward_message_invalid_message_id);
                break;
            case 4000031:
                error = resources.getString(R.string.response_code_save_push_token_wrong_token);
                break;
            case 4000032:
                error = resources.getString(R.string.response_code_stickers_wrong_organization_id);
                break;
            // From 4000033 to 4000049 the codes load inbound and outgoing hook resources, with the
            // one for 4000042 placed further down.
            case 4000033:
                error = resources.getString(R.string.response_code_add_inbound_hook_wrong_target_type);
                break;
            case 4000034:
                error = resources.getString(R.string.response_code_add_inbound_hook_wrong_target_id);
                break;
            case 4000035:
                error = resources.getString(R.string.response_code_add_inbound_hook_wrong_user_id);
                break;
            case 4000036:
                error = resources.getString(R.string.response_code_add_outgoing_hook_wrong_url);
                break;
            case 4000037:
                error = resources.getString(R.string.response_code_add_outgoing_hook_wrong_user_id);
                break;
            case 4000038:
                error = resources.getString(R.string.response_code_update_inbound_hook_wrong_target_type);
                break;
            case 4000039:
                error = resources.getString(R.string.response_code_update_inbound_hook_wrong_target_id);
                break;
            case 4000040:
                error = resources.getString(R.string.response_code_update_inbound_hook_wrong_hook_id);
                break;
            case 4000041:
                error = resources.getString(R.string.response_code_update_outgoing_hook_wrong_url);
                break;
            // The case for 4000042 sits further down, after 4000098.
            case 4000043:
                error = resources.getString(R.string.response_code_remove_inbound_hook_wrong_hook_id);
                break;
            case 4000044:
                error = resources.getString(R.string.response_code_remove_outgoing_hook_wrong_hook_id);
                break;
            case 4000045:
                error = resources.getString(R.string.response_code_add_outgoing_hook_wrong_target_type);
                break;
            case 4000046:
                error = resources.getString(R.string.response_code_add_outgoing_hook_wrong_target_id);
                break;
            case 4000047:
                error = resources.getString(R.string.response_code_update_outgoing_hook_wrong_target_type);
                break;
            case 4000048:
                error = resources.getString(R.string.response_code_update_inbound_hook_wrong_target_id);
                break;
            case 4000049:
                error = resources.getString(R.string.response_code_inbound_hook_wrong_identifier);
                break;
            // 4000050 loads a second organization-id resource for sign-in, separate from the one
            // used by 4000003.
            case 4000050:
                error = resources.getString(R.string.response_code_sign_in_no_organization_id_2);
                break;
            case 4000051:
                error = resources.getString(R.string.response_code_ping_ok_invalid_param);
                break;
            // Codes 4000051 to 4000056 load the ping, log-in and calling parameter resources and
            // the failed-to-send resource.
            case 4000052:
                error = resources.getString(R.string.response_code_log_in_invalid_param);
                break;
            case 4000053:
                error = resources.getString(R.string.response_code_calling_invalid_param_invalid_user_id);
                break;
            case 4000054:
                error = resources.getString(R.string.response_code_calling_invalid_param_no_media_type);
                break;
            case 4000055:
                error = resources.getString(R.string.response_code_calling_invalid_param_no_reject_type);
                break;
            case 4000056:
                error = resources.getString(R.string.response_code_failed_to_send_message);
                break;


            // Codes 4000057 to 4000061 load the resources for room limit, mute and block
            // parameters, a blocked user and a wrong uuid.
            case 4000057:
                error = resources.getString(R.string.response_code_max_room_number);
                break;
            case 4000058:
                error = resources.getString(R.string.response_code_mute_wrong_param);
                break;
            case 4000059:
                error = resources.getString(R.string.response_code_block_wrong_param);
                break;
            case 4000060:
                error = resources.getString(R.string.response_code_user_blocked);
                break;
            case 4000061:
                error = resources.getString(R.string.response_code_wrong_uuid);
                break;
            // Codes 4000062 to 4000066 load the sign-up resources: no organization, already signed
            // up, and invalid activation code, user name or password.
            case 4000062:
                error = resources.getString(R.string.response_code_sign_up_no_organization);
                break;
            case 4000063:
                error = resources.getString(R.string.response_code_sign_up_already_signed_up);
                break;
            case 4000064:
                error = resources.getString(R.string.response_code_sign_up_invalid_activation_code);
                break;
            case 4000065:
                error = resources.getString(R.string.response_code_sign_up_invalid_user_name);
                break;
            case 4000066:
                error = resources.getString(R.string.response_code_sign_up_invalid_password);
                break;

            // 4000067 has no case and falls to default. Codes 4000068 to 4000077 load the message
            // list, file upload, send-message, delete-message and socket resources.
            case 4000068:
                error = resources.getString(R.string.response_code_message_list_invalid_params);
                break;
            case 4000069:
                error = resources.getString(R.string.response_code_file_upload_failed);
                break;
            case 4000070:
                error = resources.getString(R.string.response_code_send_message_no_room_id);
                break;
            case 4000071:
                error = resources.getString(R.string.response_code_send_message_no_user_id);
                break;
            case 4000072:
                error = resources.getString(R.string.response_code_send_message_no_type
                );
                break;
            case 4000073:
                error = resources.getString(R.string.response_code_send_message_no_message);
                break;
            case 4000074:
                error = resources.getString(R.string.response_code_send_message_no_location);
                break;
            case 4000075:
                error = resources.getString(R.string.response_code_delete_message_no_message_id);
                break;
            case 4000076:
                error = resources.getString(R.string.response_code_delete_message_no_user_id);
                break;
            case 4000077:
                error = resources.getString(R.string.response_code_socket_unknown_error);
                break;

            // Codes 4000078 to 4000084 have no case and fall to default. 4000085 and 4000086 load
            // the missing and wrong organization name resources.
            case 4000085:
                error = resources.getString(R.string.response_code_no_organization_name);
                break;
            case 4000086:
                error = resources.getString(R.string.response_code_wrong_organization_name);
                break;

            // Codes 4000087 to 4000097 fall to default. 4000098 loads the plain error resource, so
            // unlike default its text carries no code number.
            case 4000098:
                error = resources.getString(R.string.error);
                break;
            // This case is out of numeric order; it handles 4000042.
            case 4000042:
                error = resources.getString(R.string.response_code_update_outgoing_hook_wrong_hook_id);
                break;


                // Reached by every value not listed above, including zero and negative codes.
                default:
                    // The code is appended right after the localized text. For example, code
                    // 4000067 gives the error_unknown text followed by ":: CODE: 4000067".
                    error = resources.getString(R.string.error_unknown) + ":: CODE: " + error_code;
                    break;
        }
        // The returned text is never built from the server's own message, only from the app's
        // resources plus the code number.
        return error;
    }
}
