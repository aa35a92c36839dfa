/*
 * Builds the member page: a header with nickname, avatar, score and money, a score-to-coin
 * exchange panel shown over a mask, and a vertical menu list whose rows open other screens. After
 * the views are bound, site settings load first so the exchange rate is known. Then an auto-login
 * fetches the member record, which feeds refreshUi and refreshCoin. The member JSON is kept both
 * in memberInfo and in the local store under "member", and every refresh writes it back there.
 * addCar and removeCar change the car count on the first menu row without a network call.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.adapter.MineListAdapter;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.activities.Car.Mine;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.Collect;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.MyInsuranceActivity;
import com.cynorio.car.controllers.activities.Plain;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.Profile.Edit;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.Setting;
import com.cynorio.car.views.DividerItemDecoration;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.PrefStore;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the member screen and also acts as a touch listener that hides the soft keyboard for the
 * score input.
 */
public class MinePageFragment extends BaseFragment implements View.OnTouchListener {

    public TextView totalScoreView;
    public TextView scoreView;
    public TextView moneyView;
    public TextView coinView;
    public Button cancelButton;
    public Button confirmButton;
    public Button editButton;
    public EditText scoreInput;
    public TextView nicknameView;
    public MineListAdapter adapter;
    /**
     * Menu rows built by loadMenuItems. Row 0 shows the car count and row 5 the phone binding;
     * refreshUi, addCar and removeCar edit these rows in place by position.
     */
    public List<JSONObject> menuItems = new ArrayList<>();
    public View maskView;
    public SimpleDraweeView avatarView;

    public MemberApi memberService;
    /**
     * Member record from autoLogin, or reloaded from the local store by addCar and removeCar.
     * refreshUi expects it to be non-null.
     */
    public JSONObject memberInfo;
    /**
     * Score units per coin. It stays 1 until the settings response arrives, and it falls back to 1
     * when that request fails.
     */
    double exchangeRate = 1;
    /**
     * Text shown by the see_plain screen. It stays null if the settings request fails before ever
     * succeeding.
     */
    String explainText;
    /**
     * Upper bound for the exchange input, taken from the member's score. While it is 0, before the
     * member loads, every typed value is clamped to 0.
     */
    int maxScore = 0;

    /**
     * Context and store are set before the adapter is built because loadMenuItems reads the menu
     * text array through context.
     */
    public static MinePageFragment createInstance(Context context,PrefStore store) {
        MinePageFragment fragment = new MinePageFragment();

        fragment.setContext(context);
        fragment.setLocalStore(store);

        // set up the list adapter
        fragment.adapter = new MineListAdapter(context);
        try {
            // loadMenuItems appends to menuItems and returns that same list, so it must run only
            // once per fragment or rows would repeat.
            fragment.adapter.setItems(fragment.loadMenuItems());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mine_page, container, false);
        // When the system recreates the fragment without createInstance, context, localStore and
        // the menu adapter are unset. They are rebuilt here from the container.
        if(context == null) {
            setContext(container.getContext());
        }

        if(localStore == null && context != null) {
            setLocalStore(new PrefStore(context));
        }

        if(adapter == null) {
            adapter = new MineListAdapter(context);
            try {
                adapter.setItems(loadMenuItems());
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the recovery steps above so that the click handlers and the network calls in
        // initViews see a non-null context and store.
        initViews(view);
        return view;
    }

    /**
     * Binds the views and wires the exchange panel and the menu list. It then starts the settings
     * request, whose success or failure both lead on to initData. The views looked up before the
     * editButton listener are null-checked because the layout may omit them, but editButton and
     * the RecyclerView are used directly.
     */
    public void initViews(final View view) {
        maskView = view.findViewById(R.id.mask);

        scoreView = (TextView) view.findViewById(R.id.mine_score);
        scoreInput = (EditText) view.findViewById(R.id.score2change);
        totalScoreView = (TextView) view.findViewById(R.id.total_score);
        nicknameView = (TextView) view.findViewById(R.id.nickname);
        moneyView = (TextView) view.findViewById(R.id.mine_money);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
        cancelButton = (Button) view.findViewById(R.id.cancel_button);
        confirmButton = (Button) view.findViewById(R.id.confirm_button);
        editButton = (Button) view.findViewById(R.id.go_edit);
        coinView = (TextView) view.findViewById(R.id.to_coin);

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The amount sent is derived from the input the same way the preview in
                    // coinView is. For example, 2 points at rate 3 gives 0.6667, which formats to
                    // "0.667", and dropping the last character sends "0.66".
                    int scoreValue = ValidationUtils.parseIntOrZero(scoreInput.getText().toString());
                    String coinValue = String.format(Locale.CHINA, "%.3f", (double)scoreValue / exchangeRate);
                    // keep two decimals by dropping the third
                    coinValue = coinValue.substring(0,coinValue.length()-1);
                    // The callbacks run when the exchange request answers. Both the success and
                    // the error path close the mask and the keyboard, so the panel never stays
                    // open after a reply.
                    new FeedbackApi(context).exchangeCoin(coinValue, new ApiResponse(){
                        @Override
                        public ApiResponse parse() throws JSONException {
                            // refreshScore fetches the new score and writes it back into
                            // scoreInput, so after an exchange the input resets to the new maximum.
                            refreshScore();
                            // The coin total changes after an exchange, so it is fetched again
                            // along with the score.
                            refreshCoin();
                            if(maskView != null && maskView.getVisibility() == View.VISIBLE) {
                                maskView.setVisibility(View.GONE);
                            }
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(scoreInput.getWindowToken(), 0);
                            return null;
                        }
                        @Override
                        public ApiResponse parseError() {
                            // The server's error text arrives encoded in the x-api-message
                            // response header and is decoded before it is shown.
                            String code = getHeader("x-api-message");
                            Toaster.showToast(AppUtils.decodeParam(code), context);
                            if(maskView != null && maskView.getVisibility() == View.VISIBLE) {
                                maskView.setVisibility(View.GONE);
                            }
                            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(scoreInput.getWindowToken(), 0);
                            return null;
                        }
                    });
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(maskView != null && maskView.getVisibility() == View.VISIBLE) {
                        maskView.setVisibility(View.GONE);
                    }
                    // The activity is used here to reach the input method service, while the
                    // confirm handlers go through the stored context.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(scoreInput.getWindowToken(), 0);
                }
            });
        }
        // An empty listener makes the mask clickable, so taps on it are consumed and do not reach
        // the views underneath while the panel is open.
        if(maskView != null){
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        final View goUseView = view.findViewById(R.id.go_use);
        final View goExchangeView = view.findViewById(R.id.go_exchange);
        final View seePlainView = view.findViewById(R.id.see_plain);
        if (seePlainView != null) {
            seePlainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Plain.class);
                    // explainText is read at click time, so it shows whatever the settings request
                    // has stored by then.
                    intent.putExtra("title", "积分兑换说明");
                    intent.putExtra("content", explainText);
                    context.startActivity(intent);
                }
            });
        }
        if (goUseView != null) {
            goUseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the mall on the tab passed in the "tab" extra. Menu row 2 opens the
                    // same screen with a different tab.
                    Intent intent = new Intent(context, YiTuMall.class);
                    intent.putExtra("tab", 0);
                    context.startActivity(intent);
                }
            });
        }
        if (goExchangeView != null) {
            goExchangeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mask is the overlay that holds the exchange panel; showing it opens the
                    // panel.
                    if (maskView != null && maskView.getVisibility() == View.GONE) {
                        maskView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        if (scoreInput != null) {
            scoreInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The input is clamped to [0, maxScore] while the user types. Calling setText
                    // inside this callback fires the watcher again, but the clamped value passes
                    // both checks on that second call, so it stops there. For example, with
                    // maxScore 200, typing 250 rewrites the field to "200".
                    int score2change = ValidationUtils.parseIntOrZero(s.toString());
                    if (score2change < 0) {
                        scoreInput.setText(String.format(Locale.CHINA, "%d", 0));
                        score2change = 0;
                    }
                    if (score2change > maxScore) {
                        score2change = maxScore;
                        scoreInput.setText(String.format(Locale.CHINA, "%d", score2change));
                    }
                    if(coinView!= null){
                        // This is the coin preview, using the same format-then-truncate rule as
                        // the confirm handler. For example, 150 points at rate 1 gives "150.000",
                        // shown as "150.00".
                        String coinValue = String.format(Locale.CHINA, "%.3f", (double)score2change / exchangeRate);
                        coinValue = coinValue.substring(0,coinValue.length()-1);
                        coinView.setText(coinValue);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // set up the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.mine_list);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context,
                R.drawable.city_item_decoration, LinearLayoutManager.VERTICAL));
        // handle item touches
        recyclerView.addOnItemTouchListener(createItemListener(recyclerView));

        // Settings are loaded before initData because refreshUi needs exchangeRate to compute the
        // initial coin preview. A missing key falls back to rate 1 and an empty explanation.
        new FeedbackApi(context).fetchWebsetSettings(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject settings = getJsonObject();
                if (settings != null && settings.has("exchange_rebate")) {
                    exchangeRate = settings.getDouble("exchange_rebate");
                } else {
                    exchangeRate = 1;
                }
                if(settings != null && settings.has("exchange_explain")){
                    explainText = settings.getString("exchange_explain");
                }else{
                    explainText = "";
                }
                initData();
                return null;
            }
            @Override
            public ApiResponse parseError() {
                // explainText is left unchanged on failure; only the rate is reset before the
                // member data loads anyway.
                exchangeRate = 1;
                try {
                    initData();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Edit.class);
                context.startActivity(intent);
            }
        });
    }


    /**
     * Builds one row per entry of the mine_center_text array. Each row gets its name, an icon
     * chosen by position and a "number" badge value starting at 0. Index 0 and any index past 6
     * fall to the default icon. The rows are appended to the shared menuItems field, which is also
     * returned.
     */
    public List<JSONObject> loadMenuItems() throws JSONException {

        String menuItemArray[] = context.getResources().getStringArray(R.array.mine_center_text);
        int index = 0;
        for (String menuText : menuItemArray) {
            JSONObject menuItem = new JSONObject();
            menuItem.put("name", menuText);
            switch (index) {
                case 1:
                    menuItem.put("icon", R.drawable.mine_1);
                    break;
                case 2:
                    menuItem.put("icon", R.drawable.mine_6);

                    break;
                case 3:
                    menuItem.put("icon", R.drawable.mine_2);
                    break;
                case 4:
                    menuItem.put("icon", R.drawable.mine_3);
                    break;
                case 5:
                    menuItem.put("icon", R.drawable.mine_4);
                    break;
                case 6:
                    menuItem.put("icon", R.drawable.mine_5);
                    break;
                default:
                    menuItem.put("icon", R.drawable.mine_0);
            }
            menuItem.put("number", 0);
            index++;
            menuItems.add(menuItem);
        }
        return menuItems;
    }

    /**
     * Fetches the current score and money and merges them into memberInfo. It saves the result to
     * the local store and redraws the score views, the exchange input and the coin preview.
     * Nothing is updated when memberInfo has not been loaded yet.
     */
    public void refreshScore() {
        memberService = new MemberApi(context);
        memberService.getScore(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject scoreInfo = getJsonObject();
                if (scoreInfo != null && memberInfo != null) {
                    if (scoreInfo.has("score") && memberInfo != null) {
                        memberInfo.put("score", scoreInfo.getInt("score"));
                    }
                    if (scoreInfo.has("money") && memberInfo != null) {
                        // Money is kept rounded to two decimals as a number here. refreshCoin
                        // stores the same key as a formatted string.
                        memberInfo.put("money", ValidationUtils.roundDouble(scoreInfo.getDouble("money"),2));
                    }
                    localStore.putJson("member", memberInfo);
                    if (memberInfo.has("score")) {
                        // The new score also becomes the exchange ceiling, and the input is reset
                        // to that full amount.
                        maxScore = memberInfo.getInt("score");
                        if (scoreView != null) {
                            scoreView.setText(memberInfo.getString("score"));
                        }
                        if (totalScoreView != null) {
                            totalScoreView.setText(memberInfo.getString("score"));
                        }
                        if (scoreInput != null) {
                            scoreInput.setText(memberInfo.getString("score"));
                        }
                        if(coinView != null){
                            String coinValue = String.format(Locale.CHINA, "%.3f", (double)maxScore / exchangeRate);
                            coinValue = coinValue.substring(0,coinValue.length()-1);
                            coinView.setText(coinValue);
                        }
                    }
                    if (memberInfo.has("money") && moneyView != null) {
                        moneyView.setText(String.format(Locale.CHINA, "%.2f", memberInfo.getDouble("money")));
                    }
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // An auth failure (401 or 403) sends the user to the login screen; other errors
                // show the decoded server message.
                if (statusCode == 401 || statusCode == 403) {
                    Intent intent = new Intent(context, Login.class);
                    context.startActivity(intent);
                } else {
                    String code = getHeader("x-api-message");
                    Toaster.showToast(AppUtils.decodeParam(code), context);
                }
                return null;
            }
        });
    }

    /**
     * Auto-logs in and stores the returned member as both memberInfo and the local "member" entry.
     * It then starts refreshCoin and calls refreshUi. The login-or-toast error handling matches
     * refreshScore.
     */
    public void initData() throws JSONException {
        memberService = new MemberApi(context);
        memberService.autoLogin(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                memberInfo = getJsonObject();
                localStore.putJson("member", memberInfo);
                refreshCoin();
                refreshUi();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                if (statusCode == 401 || statusCode == 403) {
                    Intent intent = new Intent(context, Login.class);
                    context.startActivity(intent);
                } else {
                    String code = getHeader("x-api-message");
                    Toaster.showToast(AppUtils.decodeParam(code), context);
                }
                return null;
            }
        });

    }

    /**
     * Pushes memberInfo into the header views, the exchange ceiling, the avatar and the badges on
     * rows 0 and 5. It needs memberInfo to be non-null, and it needs menuItems to have at least
     * six rows for the phone row lookup.
     */
    private void refreshUi() throws JSONException {
        if (nicknameView != null && memberInfo.has("name")) {
            nicknameView.setText(memberInfo.getString("name"));
        }

        if (memberInfo.has("score")) {
            maxScore = memberInfo.getInt("score");
            if (scoreView != null) {
                scoreView.setText(memberInfo.getString("score"));
            }
            if (totalScoreView != null) {
                totalScoreView.setText(memberInfo.getString("score"));
            }
            if (scoreInput != null) {
                scoreInput.setText(memberInfo.getString("score"));
            }
            if(coinView != null){
                String coinValue = String.format(Locale.CHINA, "%.3f", (double)maxScore / exchangeRate);
                coinValue = coinValue.substring(0,coinValue.length()-1);
                coinView.setText(coinValue);
            }
        }
        // moneyView is written here from the member's money and again by refreshCoin from
        // total_coin, so whichever callback runs last decides what is shown.
        if (memberInfo.has("money") && moneyView != null) {
            moneyView.setText(String.format(Locale.CHINA, "%.2f", memberInfo.getDouble("money")));
        }

        // The default avatar is set first as a resource URI, so a placeholder shows even when the
        // member has no avatar or both lookups below fail.
        if (avatarView != null) {
            avatarView.setImageURI(Uri.parse("res:/" + R.drawable.default_avatar));
        }
        if (avatarView != null && memberInfo.has("avatar")) {
            try {
                // A numeric avatar value is treated as an image id and turned into a URL requested
                // at height 120. If getInt throws because the value is not numeric, the catch
                // block retries it as a plain URI string.
                Uri profileUri = Uri.parse(ImageApi.buildImageUrl(
                        memberInfo.getInt("avatar"), ImageApi.newParams("h", 120f)));
                avatarView.setImageURI(profileUri);
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    avatarView.setImageURI(Uri.parse(memberInfo.getString("avatar")));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // 显示车辆数量
        if (hasValidMember()) {
            // The row is replaced in the adapter only when the count actually changed, which
            // avoids redundant redraws.
            if(memberInfo.has("car_number") && menuItems.size() > 0) {
                JSONObject carMenuItem = menuItems.get(0);
                if (carMenuItem.getInt("number") != memberInfo.getInt("car_number")) {
                    carMenuItem.put("number", memberInfo.getInt("car_number"));
                    adapter.replaceItem(carMenuItem, 0);
                }
            }
        } else {
            // Without a valid member the car badge is forced back to 0.
            JSONObject carMenuItem = menuItems.get(0);
            carMenuItem.put("number", 0);
            adapter.replaceItem(carMenuItem, 0);

        }

        // 显示绑定了的手机号
        if(memberInfo.has("mobile") && ValidationUtils.isPhoneNumber(memberInfo.getString("mobile"))) {
            JSONObject phoneMenuItem = menuItems.get(5);
            if(phoneMenuItem.getInt("number") != 1) {
                phoneMenuItem.put("number", 1);
                adapter.replaceItem(phoneMenuItem, 5);
            }
        }else{
            JSONObject phoneMenuItem = menuItems.get(5);
            if(phoneMenuItem.getInt("number") != 0) {
                phoneMenuItem.put("number", 0);
                adapter.replaceItem(phoneMenuItem, 5);
            }
        }
    }


    /**
     * Fetches the member's coin total, shows it with two decimals in moneyView and copies it into
     * the stored member's "money". Nothing happens when the response lacks total_coin or moneyView
     * is null. Errors while updating the store are printed and ignored, and a failed request is
     * silently ignored.
     */
    public void refreshCoin() {

        new MemberApi(context).getCoin(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject coinInfo = getJsonObject();
                if (coinInfo.has("total_coin") && moneyView != null ) {
                    double totalCoin = coinInfo.getDouble("total_coin");
                    moneyView.setText(String.format(Locale.CHINA, "%.2f", totalCoin));
                    try {
                        JSONObject localUser = localStore.getJson("member");
                        localUser.put("money", String.format(Locale.CHINA, "%.2f", totalCoin));
                        localStore.putJson("member", localUser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * Raises the car count by one using the stored member, not the server. A missing car_number
     * counts as 0, so the first add gives 1. It updates row 0 only on change and writes the new
     * count back to memberInfo and the store.
     */
    public void addCar() {
        int cars = 0;
        try {
            memberInfo = localStore.getJson("member");
            if (memberInfo.has("car_number")) {
                cars = memberInfo.getInt("car_number");
            }
            cars += 1;
            JSONObject carMenuItem = menuItems.get(0);
            if(carMenuItem.getInt("number") != cars) {
                carMenuItem.put("number", cars);
                adapter.replaceItem(carMenuItem, 0);
            }
            memberInfo.put("car_number", cars);
            localStore.putJson("member", memberInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as addCar but subtracts one, floored at zero. A stored count of 0 becomes -1 and is
     * then reset to 0.
     */
    public void removeCar() {
        int cars = 0;
        try {
            memberInfo = localStore.getJson("member");
            if (memberInfo.has("car_number")) {
                cars = memberInfo.getInt("car_number");
            }
            cars -= 1;
            if (cars < 0) {
                cars = 0;
            }
            JSONObject carMenuItem = menuItems.get(0);
            if(carMenuItem.getInt("number") != cars) {
                carMenuItem.put("number", cars);
                adapter.replaceItem(carMenuItem, 0);
            }
            memberInfo.put("car_number", cars);
            localStore.putJson("member", memberInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a tapped row index to its destination. Rows 0, 3 and 5 behave differently when
     * hasValidMember is false.
     */
    public SimpleTouchListener createItemListener(RecyclerView recyclerView) {
        return new SimpleTouchListener(context, recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int index) throws JSONException {
                // default is listed first but still only catches unmatched indexes, that is row 0
                // and anything past 6. The intent declared in case 1 stays in scope for the later
                // cases, which reassign it.
                switch (index) {
                    default:
                        if (hasValidMember()) {
                            Intent intent = new Intent(context, Mine.class);
                            context.startActivity(intent);
                        } else {
                            Toaster.showToast("未绑定手机不能添加车辆", getActivity());
                        }
                        break;
                    case 1:
                        Intent intent = new Intent(context, Collect.class);
                        context.startActivity(intent);
                        break;
                    case 2: {
                        intent = new Intent(context, YiTuMall.class);
                        intent.putExtra("tab", 3);
                        context.startActivity(intent);
                        }
                        break;
                    case 3:
                        if (hasValidMember()) {
                            intent = new Intent(context, Order.class);
                            context.startActivity(intent);
                        } else {
                            Toaster.showToast("未绑定手机!", getActivity());
                        }
                        break;
                    case 4: {
                        intent = new Intent(context, MyInsuranceActivity.class);
                        context.startActivity(intent);
                    }
                    break;
                    case 5: {

                        // With a valid member, a dialog offers to call the support number;
                        // otherwise the phone binding screen opens.
                        if (hasValidMember()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setTitle("您的账号已绑定手机")
                                    .setMessage("您的账号当前已绑定手机号码，如需更改请联系客服：400-000-0000")
                                    .setPositiveButton("拨打电话", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            int permissionCheck = android.support.v4.app.ActivityCompat.checkSelfPermission(context,android.Manifest.permission.CALL_PHONE);
                                            // ACTION_CALL dials directly and needs the CALL_PHONE
                                            // permission. Without it, ACTION_DIAL only opens the
                                            // dialer with the number filled in, which needs no
                                            // permission.
                                            if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-000-0000"));
                                                startActivity(intent);
                                            }else{
                                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "400-000-0000"));
                                                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(dialIntent);
                                            }
                                        }
                                    })
                                    .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        } else {
                            intent = new Intent(context, Phone.class);
                            startActivity(intent);
                        }
                    }
                    break;
                    case 6:
                        intent = new Intent(context, Setting.class);
                        context.startActivity(intent);
                        break;

                }
            }

            @Override
            public void onItemLongPress(View view, int index) {

            }
        });
    }

    /**
     * Hides the keyboard for the score input and returns true, so the touch is consumed and goes
     * no further.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(scoreInput.getWindowToken(), 0);
        return true;
    }

}
