/*
 * Builds a developer dialog whose buttons each read one or two text fields and pass the value to a
 * static Crisp setter, confirming with a toast or marking the field with an error. onCreate
 * resolves the theme and opens a preferences file held in a static field, which onCreateView then
 * reads to prefill the token field, so that read relies on onCreate having run first. Two spinners
 * report through onItemSelected into selectedCompany and eventColor. addEventData collects typed
 * key/value pairs in eventData until setEvent builds one SessionEvent from the name, the color and
 * those pairs, pushes it and clears the pairs.
 */
package im.crisp.client.internal.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.data.Company;
import im.crisp.client.data.Employment;
import im.crisp.client.data.Geolocation;
import im.crisp.client.data.SessionEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DebugDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

  /**
   * Name of the private preferences file, also used as the prefix of the token key stored in it.
   */
  private static final String PREFERENCES_NAME = "im.crisp.client.DEBUG_PREFERENCES";

  private static final String TOKEN_ID_KEY = PREFERENCES_NAME + ".TOKEN_ID";

  /**
   * Indexed by the color spinner's position, so its order must match the entries of
   * R.array.crisp_debug_event_colors; a resource with more entries than this list would make
   * COLORS.get throw.
   */
  private static final List<SessionEvent.Color> COLORS = Arrays.asList(
      SessionEvent.Color.BLACK,
      SessionEvent.Color.BLUE,
      SessionEvent.Color.BROWN,
      SessionEvent.Color.GREEN,
      SessionEvent.Color.GREY,
      SessionEvent.Color.ORANGE,
      SessionEvent.Color.PINK,
      SessionEvent.Color.PURPLE,
      SessionEvent.Color.RED,
      SessionEvent.Color.YELLOW
  );

  private AppCompatEditText websiteInput;

  private AppCompatEditText tokenIdInput;

  private AppCompatEditText sessionDataKeyInput;

  private AppCompatEditText sessionDataValueInput;

  private AppCompatEditText eventNameInput;

  private AppCompatEditText eventKeyInput;

  private AppCompatEditText eventValueInput;

  private AppCompatEditText segmentInput;

  private AppCompatEditText avatarInput;

  private AppCompatEditText mailInput;

  private AppCompatEditText nicknameInput;

  private AppCompatEditText phoneInput;

  private AppCompatSpinner companySpinner;

  private AppCompatSpinner colorSpinner;

  /**
   * Static, so one handle serves every instance in the process; it is opened in onCreate and used
   * by onCreateView, setTokenId and resetTokenId.
   */
  private static SharedPreferences preferences;

  private static Company EXAMPLE_COMPANY;
  private static Company GOOGLE_COMPANY;
  /**
   * Read by position in onItemSelected, so its entries must stay in the order of
   * R.array.crisp_debug_companies.
   */
  private static final List<Company> COMPANIES;
  // Sample companies offered by the company spinner, in spinner order
  static {
    // MalformedURLException is checked, so each Company needs its own try; a failure only prints
    // the trace and leaves that company null in COMPANIES.
    try {
      EXAMPLE_COMPANY = new Company(
          "Acme",
          new URL("https://acme.example/en/"),
          "Give your customer experience a human touch",
          new Employment("CTO", "Software Engineer"),
          new Geolocation("Nantes", "FR")
      );
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    try {
      GOOGLE_COMPANY = new Company(
          "Google",
          new URL("https://www.google.com/"),
          "I'm Feeling Lucky",
          new Employment("CEO", "Earth owner"),
          new Geolocation("Palo Alto", "US")
      );
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    COMPANIES = Arrays.asList(EXAMPLE_COMPANY, GOOGLE_COMPANY);
  }
  /**
   * Null until the company spinner reports a selection; setCompany sends nothing while it is null.
   */
  private Company selectedCompany;

  /**
   * Null until the color spinner reports a selection; setEvent refuses to push an event without
   * it.
   */
  private SessionEvent.Color eventColor;

  /**
   * Pairs waiting for the next setEvent, with values only Integer, Boolean or String as put by
   * addEventData, which setEvent relies on when it casts. Null means nothing has been added since
   * the last pushed event.
   */
  private HashMap<String, Object> eventData;

  public static DebugDialogFragment newInstance() {
    return new DebugDialogFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style is looked up by name in the host application's package at run time rather than
    // through a generated R constant.
    int theme = getResources().getIdentifier("CrispTheme.Dialog.Debug", "style", Crisp.getContext().getPackageName());
    setStyle(STYLE_NORMAL, theme);

    // Opened once per process; later instances reuse the same handle.
    if (DebugDialogFragment.preferences == null) {
      DebugDialogFragment.preferences = Crisp.getContext().getSharedPreferences(DebugDialogFragment.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A window feature has to be requested before the window gets its content, so this is done
    // first, before the layout is inflated.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    View view = inflater.inflate(R.layout.crisp_fragment_dialog_debug, container, false);

    // Spinner labels come from a string array resource; the selected position, not the label,
    // picks the Company in onItemSelected.
    final ArrayAdapter<CharSequence> companyAdapter = ArrayAdapter.createFromResource(getContext(), R.array.crisp_debug_companies, android.R.layout.simple_spinner_item);
    companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    companySpinner = view.findViewById(R.id.crisp_spinner_company);
    companySpinner.setAdapter(companyAdapter);
    // This fragment listens to both spinners; onItemSelected tells them apart by comparing the
    // parent view.
    companySpinner.setOnItemSelectedListener(this);

    final ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter.createFromResource(getContext(), R.array.crisp_debug_event_colors, android.R.layout.simple_spinner_item);
    colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    colorSpinner = view.findViewById(R.id.crisp_spinner_event_color);
    colorSpinner.setAdapter(colorAdapter);
    colorSpinner.setOnItemSelectedListener(this);

    websiteInput = view.findViewById(R.id.crisp_text_website);
    tokenIdInput = view.findViewById(R.id.crisp_text_token_id);
    // Prefills the last generated token; null leaves the field empty.
    final String tokenId = preferences.getString(TOKEN_ID_KEY, null);
    tokenIdInput.setText(tokenId);

    sessionDataKeyInput = view.findViewById(R.id.crisp_text_session_data_key);
    sessionDataValueInput = view.findViewById(R.id.crisp_text_session_data_value);

    eventNameInput = view.findViewById(R.id.crisp_text_event_name);
    eventKeyInput = view.findViewById(R.id.crisp_text_event_key);
    eventValueInput = view.findViewById(R.id.crisp_text_event_value);

    segmentInput = view.findViewById(R.id.crisp_text_segment);

    avatarInput = view.findViewById(R.id.crisp_text_avatar);

    mailInput = view.findViewById(R.id.crisp_text_mail);

    nicknameInput = view.findViewById(R.id.crisp_text_nickname);

    phoneInput = view.findViewById(R.id.crisp_text_phone);

    // Each button runs one private method below; none of them closes the dialog.
    view.findViewById(R.id.crisp_button_website_set).setOnClickListener(v -> configureWebsite());

    view.findViewById(R.id.crisp_button_set_token_id).setOnClickListener(v -> setTokenId());

    view.findViewById(R.id.crisp_button_reset_token_id).setOnClickListener(v -> resetTokenId());

    view.findViewById(R.id.crisp_button_set_session_data).setOnClickListener(v -> setSessionData());

    view.findViewById(R.id.crisp_button_add_event_data).setOnClickListener(v -> addEventData());

    view.findViewById(R.id.crisp_button_set_event).setOnClickListener(v -> setEvent());

    view.findViewById(R.id.crisp_button_set_segment).setOnClickListener(v -> setSegment());

    view.findViewById(R.id.crisp_button_reset_session).setOnClickListener(v -> resetSession());

    view.findViewById(R.id.crisp_button_avatar_set).setOnClickListener(v -> setAvatar());

    view.findViewById(R.id.crisp_button_set_company).setOnClickListener(v -> setCompany());

    view.findViewById(R.id.crisp_button_nickname_set).setOnClickListener(v -> setNickname());

    view.findViewById(R.id.crisp_button_mail_set).setOnClickListener(v -> setMail());

    view.findViewById(R.id.crisp_button_phone_set).setOnClickListener(v -> setPhone());

    return view;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Only one check can match because the spinners are distinct views. Position 1 of the company
    // spinner, for example, selects the second Company in COMPANIES.
    if (parent.equals(this.companySpinner)) {
      this.selectedCompany = COMPANIES.get(position);
    }
    if (parent.equals(this.colorSpinner)) {
      this.eventColor = COLORS.get(position);
    }
  }

  /**
   * Leaves the previous selection in place when the spinner reports nothing selected.
   */
  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  private void configureWebsite() {
    Context context = getContext();
    if (context != null) {
      Editable field = websiteInput.getText();
      // Only a null Editable is treated as missing; an empty string is passed on to
      // Crisp.configure.
      String website = field != null ? field.toString() : null;
      if (website == null) {
        websiteInput.setError(getString(R.string.crisp_debug_website_error));
      } else {
        // Passes the application context, which outlives this dialog.
        Crisp.configure(context.getApplicationContext(), website);

        websiteInput.setError(null);
        Toast.makeText(context, "Website set", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void setTokenId() {
    Editable field = tokenIdInput.getText();
    String tokenId = null;
    // Empty text counts as no token.
    if (field != null && field.length() > 0) {
      tokenId = field.toString();
    }
    // Without a typed token a random UUID is generated, shown in the field and persisted so the
    // next dialog prefills it; a typed token is sent but not saved.
    if (tokenId == null) {
      tokenId = UUID.randomUUID().toString();
      tokenIdInput.setText(tokenId);
      DebugDialogFragment.preferences.edit().putString(DebugDialogFragment.TOKEN_ID_KEY, tokenId).apply();
    }

    Crisp.setTokenID(tokenId);

    Toast.makeText(getContext(), "Token set", Toast.LENGTH_SHORT).show();
  }

  private void resetTokenId() {
    // Clears the field, the stored token and the SDK token together, so a new dialog starts with
    // an empty field.
    tokenIdInput.setText(null);
    DebugDialogFragment.preferences.edit().remove(DebugDialogFragment.TOKEN_ID_KEY).apply();

    Crisp.setTokenID(null);

    Toast.makeText(getContext(), "Token reset", Toast.LENGTH_SHORT).show();
  }

  private void setSessionData() {
    Context context = getContext();
    if (context != null) {
      Editable keyField = sessionDataKeyInput.getText();
      String keyString = null;
      if (keyField != null && keyField.length() > 0) {
        keyString = keyField.toString();
      }

      Editable valueField = sessionDataValueInput.getText();
      String valueString = null;
      if (valueField != null && valueField.length() > 0) {
        valueString = valueField.toString();
      }

      // Both key and value must be non-empty; nothing is sent otherwise.
      if (keyString == null || valueString == null) {
        Toast.makeText(context, "Empty session data key and/or value", Toast.LENGTH_SHORT).show();
        return;
      }

      // The value is typed by trying int, then case-insensitive true/false, then plain string:
      // "42" calls setSessionInt(key, 42), "TRUE" calls setSessionBool(key, true), and "4.5" or
      // "3000000000" (beyond int range, so parseInt throws) go to setSessionString.
      try {
        int value = Integer.parseInt(valueString);
        Crisp.setSessionInt(keyString, value);
      } catch (NumberFormatException e) {
        if ("true".equals(valueString.toLowerCase())) {
          Crisp.setSessionBool(keyString, true);
        } else if ("false".equals(valueString.toLowerCase())) {
          Crisp.setSessionBool(keyString, false);
        } else {
          Crisp.setSessionString(keyString, valueString);
        }
      }

      Toast.makeText(context, "Session data set", Toast.LENGTH_SHORT).show();

      // The fields are cleared only after a set; the early return above leaves them for
      // correction.
      sessionDataKeyInput.setText(null);
      sessionDataValueInput.setText(null);
    }
  }

  private void addEventData() {
    Context context = getContext();
    if (context != null) {
      Editable keyField = eventKeyInput.getText();
      String keyString = null;
      if (keyField != null && keyField.length() > 0) {
        keyString = keyField.toString();
      }

      Editable valueField = eventValueInput.getText();
      String valueString = null;
      if (valueField != null && valueField.length() > 0) {
        valueString = valueField.toString();
      }

      if (keyString == null || valueString == null) {
        Toast.makeText(context, "Event data key and/or value empty", Toast.LENGTH_SHORT).show();
        return;
      }

      // Created on first use and dropped again by setEvent.
      if (eventData == null) {
        eventData = new HashMap<>(1);
      }

      // Same typing rules as setSessionData; a repeated key replaces the earlier value in the map.
      try {
        int value = Integer.parseInt(valueString);
        eventData.put(keyString, value);
      } catch (NumberFormatException e) {
        if ("true".equals(valueString.toLowerCase())) {
          eventData.put(keyString, true);
        } else if ("false".equals(valueString.toLowerCase())) {
          eventData.put(keyString, false);
        } else {
          eventData.put(keyString, valueString);
        }
      }

      // Shows the raw text, not the typed value.
      Toast.makeText(context, "Event data set(" + keyString + ", " + valueString + ')', Toast.LENGTH_SHORT).show();

      eventKeyInput.setText(null);
      eventValueInput.setText(null);
    }
  }

  private void setEvent() {
    Context context = getContext();
    if (context != null) {
      Editable field = eventNameInput.getText();
      String eventName = null;
      if (field != null && field.length() > 0) {
        eventName = field.toString();
      }

      // eventData is left intact on this early return, so collected pairs survive until an event
      // is actually pushed.
      if (eventName == null || eventColor == null) {
        Toast.makeText(context, "Empty event name and/or color", Toast.LENGTH_SHORT).show();
        return;
      }

      SessionEvent event = new SessionEvent(eventName, eventColor);

      if (eventData != null) {
        // HashMap iteration order is unspecified, so pairs reach the event in no particular order.
        for (Map.Entry<String, Object> data : eventData.entrySet()) {
          Object value = data.getValue();
          if (value instanceof Integer) {
            event.setInt(data.getKey(), (Integer) value);
          } else if (value instanceof Boolean) {
            event.setBool(data.getKey(), (Boolean) value);
          } else {
            // Any value that is neither Integer nor Boolean is cast to String; addEventData stores
            // nothing else.
            event.setString(data.getKey(), (String) value);
          }
        }
      }

      Crisp.pushSessionEvent(event);

      Toast.makeText(context, "Event set", Toast.LENGTH_SHORT).show();

      // Name and pairs are cleared after the push; the chosen color stays selected for the next
      // event.
      eventNameInput.setText(null);
      eventData = null;
    }
  }

  private void setSegment() {
    Context context = getContext();
    if (context != null) {
      Editable field = segmentInput.getText();
      String segment = field != null ? field.toString() : null;
      // Tests the Editable, not its text, so an empty segment is still sent.
      if (field == null) {
        segmentInput.setError(getString(R.string.crisp_debug_segment_error));
      } else {
        Crisp.setSessionSegment(segment);

        segmentInput.setError(null);
        Toast.makeText(context, "Segment set", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void resetSession() {
    Context context = getContext();
    if (context != null) {
      // The toast is shown before the reset call is made.
      Toast.makeText(context, "Reset Chat Session", Toast.LENGTH_SHORT).show();

      Crisp.resetChatSession(context.getApplicationContext());
    }
  }

  private void setAvatar() {
    Context context = getContext();
    if (context != null) {
      Editable field = avatarInput.getText();
      String avatar = field != null ? field.toString() : null;
      // The boolean returned by Crisp.setUserAvatar chooses between success and the field error;
      // with a null Editable the && skips the call.
      if (field != null && Crisp.setUserAvatar(avatar)) {
        Crisp.setUserAvatar(avatar);

        avatarInput.setError(null);
        Toast.makeText(context, "Avatar set", Toast.LENGTH_SHORT).show();
      } else {
        avatarInput.setError(getString(R.string.crisp_debug_avatar_error));
      }
    }
  }

  /**
   * Returns whether a company was sent; a null context or no selection yields false. The sample
   * Company is sent as it is, independent of any text field.
   */
  private boolean setCompany() {
    Context context = getContext();
    if (context == null) {
      return false;
    }

    if (this.selectedCompany != null) {
      Crisp.setUserCompany(this.selectedCompany);
      return true;
    } else {
      Toast.makeText(context, "No company selected, cancel", Toast.LENGTH_SHORT).show();
      return false;
    }
  }

  private void setMail() {
    Context context = getContext();
    if (context != null) {
      Editable field = mailInput.getText();
      String mail = field != null ? field.toString() : null;
      // The boolean returned by Crisp.setUserEmail picks between the success toast and the field
      // error; with a null Editable the call is skipped.
      if (field != null && Crisp.setUserEmail(mail)) {
        mailInput.setError(null);
        Toast.makeText(context, "Mail set", Toast.LENGTH_SHORT).show();
      } else {
        mailInput.setError(getString(R.string.crisp_debug_mail_error));
      }
    }
  }

  private void setNickname() {
    Context context = getContext();
    if (context != null) {
      Editable field = nicknameInput.getText();
      String nickname = field != null ? field.toString() : null;
      // As in setSegment, only a null Editable is rejected, so empty text is still sent.
      if (field == null) {
        nicknameInput.setError(getString(R.string.crisp_debug_nickname_error));
      } else {
        Crisp.setUserNickname(nickname);

        nicknameInput.setError(null);
        Toast.makeText(context, "Nickname set", Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void setPhone() {
    Context context = getContext();
    if (context != null) {
      Editable field = phoneInput.getText();
      String phone = field != null ? field.toString() : null;
      // Same pattern as setMail: the setter's result chooses success or error.
      if (field != null && Crisp.setUserPhone(phone)) {
        phoneInput.setError(null);
        Toast.makeText(context, "Phone set", Toast.LENGTH_SHORT).show();
      } else {
        phoneInput.setError(getString(R.string.crisp_debug_phone_error));
      }
    }
  }
}
