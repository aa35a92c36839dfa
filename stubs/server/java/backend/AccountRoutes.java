// Part of the backend stand-in: captcha and SMS codes, sign-up, sign-in (phone or third party), the member's own record.
package backend;

import org.json.JSONObject;

import java.util.Base64;

import backend.Backend.Answer;

class AccountRoutes {

    static void register(Backend b) {
        b.route("GET", "api/member/captcha", call -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // There are 32 symbols, so nextInt(32) reaches every one; the check below ignores
                // case, so a lowercase answer also passes.
                code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(b.random.nextInt(32)));
            }
            // Keyed by token, so a new captcha replaces the last one for that device; it is not
            // removed once used, so one captcha can ask for several codes.
            b.captchas.put(call.token, code.toString());
            byte[] image = Backend.png(100, 40, b.random.nextInt(1000), code.toString());
            return Answer.of(new JSONObject().put("captcha", Base64.getEncoder().encodeToString(image)));
        });
        // GET asks for a sign-up code; POST with bind=1 for a password reset, or for binding a
        // phone to a third-party sign-in, where the phone may be new.
        Backend.Route code = call -> {
            String mobile = call.get("mobile", "");
            String captcha = b.captchas.get(call.token);
            if (captcha == null || !captcha.equalsIgnoreCase(call.get("captcha", ""))) {
                throw Backend.refuse(400, "图片验证码错误");
            }
            JSONObject owner = Backend.find(b.members, "mobile", mobile);
            JSONObject current = b.member(call);
            if (call.method.equals("GET") && owner != null) {
                throw Backend.refuse(409, "该手机号已注册");
            }
            // A POST for an unregistered phone passes only for a third-party guest (session id 0),
            // so binding may use a new number; with no session it is refused.
            if (call.method.equals("POST") && owner == null && (current == null || current.optInt("id") != 0)) {
                throw Backend.refuse(404, "该手机号未注册");
            }
            String sms = String.format("%06d", b.random.nextInt(1000000));
            b.smsCodes.put(mobile, sms);
            b.smsMobiles.put(call.token, mobile);
            System.out.println("[backend] SMS code for " + mobile + ": " + sms);
            return Answer.of(new JSONObject().put("send_time", Backend.now()));
        };
        b.route("GET", "api/member/code", code);
        b.route("POST", "api/member/code", code);
        b.route("POST", "api/member/register", call -> {
            String mobile = checkCode(b, call.get("username", ""), call.get("code", ""));
            if (Backend.find(b.members, "mobile", mobile) != null) {
                throw Backend.refuse(409, "该手机号已注册");
            }
            b.smsCodes.remove(mobile);
            return Answer.of(b.publicMember(b.newMember(mobile, mobile, call.get("password", ""))));
        });
        b.route("PUT", "api/member/password", call -> {
            String mobile = checkCode(b, call.get("mobile", ""), call.get("captcha", ""));
            JSONObject member = Backend.find(b.members, "mobile", mobile);
            if (member == null) {
                throw Backend.refuse(404, "该手机号未注册");
            }
            member.put("password", call.get("password", ""));
            b.smsCodes.remove(mobile);
            return Answer.of(new JSONObject());
        });
        b.route("POST", "api/member/login", call -> {
            JSONObject member = Backend.find(b.members, "mobile", call.get("username", ""));
            if (member == null) {
                throw Backend.refuse(404, "该手机号未注册");
            }
            if (!member.optString("password").equals(call.get("password", ""))) {
                throw Backend.refuse(400, "密码错误");
            }
            b.guests.remove(call.token);
            b.sessions.put(call.token, member.getInt("id"));
            return Answer.of(b.publicMember(member));
        });
        // A third-party sign-in answers the member its openid was bound to, else a member with
        // id 0 (no phone yet) named after the platform.
        for (String platform : new String[]{"wechat:微信用户", "qq:QQ用户", "weibo:微博用户"}) {
            b.route("GET", "api/login/" + platform.split(":")[0], call -> {
                String openid = call.get("openid", "");
                if (openid.isEmpty()) {
                    throw Backend.refuse(400, "授权信息不完整，请重新登录");
                }
                b.guests.remove(call.token);
                Integer id = b.linked.get(openid);
                if (id != null) {
                    b.sessions.put(call.token, id);
                    return Answer.of(b.publicMember(Backend.find(b.members, "id", id)));
                }
                JSONObject guest = new JSONObject().put("id", 0).put("name", platform.split(":")[1]).put("mobile", "")
                        .put("avatar", 0).put("score", 0).put("money", 0).put("car_number", 0).put("openid", openid);
                b.guests.put(call.token, guest);
                b.sessions.put(call.token, 0);
                return Answer.of(b.publicMember(guest));
            });
        }
        // Binds the third-party member to the phone its last code went to (captcha = that SMS code).
        b.route("GET", "api/login/bind", call -> {
            JSONObject guest = b.guests.get(call.token);
            if (guest == null) {
                throw b.member(call) == null ? Backend.refuse(401, "请先登录") : Backend.refuse(400, "当前账号已绑定手机号");
            }
            // The phone comes from smsMobiles, not the request, so bind needs an earlier code
            // request on the same token.
            String mobile = checkCode(b, b.smsMobiles.getOrDefault(call.token, ""), call.get("captcha", ""));
            JSONObject member = Backend.find(b.members, "mobile", mobile);
            if (member == null) {
                member = b.newMember(mobile, guest.optString("name"), "");
            }
            b.smsCodes.remove(mobile);
            b.linked.put(guest.getString("openid"), member.getInt("id"));
            b.guests.remove(call.token);
            b.sessions.put(call.token, member.getInt("id"));
            return Answer.of(b.publicMember(member));
        });
        b.route("GET", "api/member/logout", call -> {
            b.sessions.remove(call.token);
            b.guests.remove(call.token);
            return Answer.of(new JSONObject());
        });
        b.route("GET", "api/member/detail", call -> Answer.of(b.publicMember(b.need(call))));
        b.route("PUT", "api/member/update", call -> {
            JSONObject member = b.need(call);
            if (call.get("name") != null) {
                member.put("name", call.get("name"));
            }
            if (call.get("avatar") != null) {
                member.put("avatar", call.getInt("avatar", 0));
            }
            return Answer.of(b.publicMember(member));
        });
    }

    /** The mobile, when `code` is the SMS code last sent to it; else a refusal. */
    private static String checkCode(Backend b, String mobile, String code) {
        if (code.isEmpty() || !code.equals(b.smsCodes.get(mobile))) {
            throw Backend.refuse(400, "短信验证码错误");
        }
        return mobile;
    }
}
