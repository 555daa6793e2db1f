/*
 * Declares named int constants, one per string entry name, so other code can refer to a name
 * instead of writing out a number. The class holds no state and no behavior beyond these values:
 * it is final, its only constructor is private, and every field is public static final with a
 * constant initializer. The values rise by exactly one per field in declaration order, from
 * 0x7f110000 to 0x7f110296, so no two fields share a value. Fields are ordered by name using
 * character codes, which puts capitalized names ahead of lowercase ones.
 */
package com.elmebex.astegiudiziarie;

/**
 * Being final with a private constructor, this class can be neither subclassed nor instantiated;
 * it is used only through its static fields, for example R$string.app_name. Every field is a
 * compile-time constant, so Java copies its value into each class that reads it when that class is
 * compiled. If a value here changes, classes compiled against the old value keep the old number
 * until they are recompiled too.
 */
public final class R$string {
  /**
   * The first field takes the lowest value, 0x7f110000, and each later field adds one. A field's
   * value therefore equals 0x7f110000 plus its zero-based position in the list. For example,
   * AccountNotFound is third, at position 2, and holds 0x7f110002. Inserting a field anywhere
   * before the end would shift the value of every field after it.
   */
  public static final int AccountAlreadyGenerated = 0x7f110000;

  public static final int AccountDisabled = 0x7f110001;

  public static final int AccountNotFound = 0x7f110002;

  public static final int ApplicationExchangeDisabled = 0x7f110003;

  public static final int ApplicationPurchaseDisabled = 0x7f110004;

  public static final int ApplicationSellDisabled = 0x7f110005;

  /**
   * AuthenticationFailure sits at position 6, so its value is 0x7f110000 + 6 = 0x7f110006. The
   * capitalized names at the top of the class cover positions 0 through 0x48 (72), which makes 73
   * such fields before the first lowercase name.
   */
  public static final int AuthenticationFailure = 0x7f110006;

  public static final int BalanceExceeded = 0x7f110007;

  public static final int BankNotFound = 0x7f110008;

  public static final int CartAlreadyPayed = 0x7f110009;

  public static final int CartRemoved = 0x7f11000a;

  public static final int ConfirmationTokenError = 0x7f11000b;

  public static final int CurrencyAmountMismatch = 0x7f11000c;

  public static final int CurrencyNotFound = 0x7f11000d;

  public static final int DeviceConfigurationNotFound = 0x7f11000e;

  public static final int DeviceNotFound = 0x7f11000f;

  public static final int EmailAlreadyRegistered = 0x7f110010;

  public static final int ExchangeWithYourself = 0x7f110011;

  public static final int IncoherentDates = 0x7f110012;

  public static final int InvalidAmount = 0x7f110013;

  public static final int InvalidTimeSlot = 0x7f110014;

  public static final int InvalidToken = 0x7f110015;

  /**
   * The constants are plain ints, so they can be compared with == and used as case labels in a
   * switch. Because every value is distinct, a switch listing several of these fields never hits a
   * duplicate-label compile error.
   */
  public static final int IpBlocked = 0x7f110016;

  public static final int MissingBank = 0x7f110017;

  public static final int MissingBankData = 0x7f110018;

  public static final int MissingCoordinates = 0x7f110019;

  public static final int MissingCountry = 0x7f11001a;

  public static final int MissingCredentials = 0x7f11001b;

  public static final int MissingCurrency = 0x7f11001c;

  public static final int MissingCurrencyAmount = 0x7f11001d;

  public static final int MissingDates = 0x7f11001e;

  public static final int MissingDeviceConfigurationId = 0x7f11001f;

  public static final int MissingKeyParts = 0x7f110020;

  public static final int MissingName = 0x7f110021;

  public static final int MissingNewPassword = 0x7f110022;

  public static final int MissingOldPassword = 0x7f110023;

  public static final int MissingReceiverAccountCode = 0x7f110024;

  public static final int MissingReferentCode = 0x7f110025;

  public static final int MissingRentedBikeModelId = 0x7f110026;

  public static final int MissingToken = 0x7f110027;

  /**
   * MissingUserData (0x7f110028) and MissingUsername (0x7f110029) are next to each other because
   * "MissingUser" is followed by 'D' (0x44) in the first and 'n' (0x6E) in the second, and the
   * uppercase letter has the lower code. Names that differ only in letter case are different
   * identifiers with different values.
   */
  public static final int MissingUserData = 0x7f110028;

  public static final int MissingUsername = 0x7f110029;

  public static final int MissingUuid = 0x7f11002a;

  public static final int NotAnEmailAddress = 0x7f11002b;

  public static final int NotYourCart = 0x7f11002c;

  public static final int NotYourDevice = 0x7f11002d;

  public static final int PasswordNoLowerCase = 0x7f11002e;

  public static final int PasswordNoSpecial = 0x7f11002f;

  public static final int PasswordNoUpperCase = 0x7f110030;

  public static final int PasswordTooShort = 0x7f110031;

  public static final int PendingTransactions = 0x7f110032;

  public static final int ReceiverAccountNotFound = 0x7f110033;

  public static final int ReferentCodeNotFound = 0x7f110034;

  public static final int TokenExpired = 0x7f110035;

  public static final int UnableToGenerateCodes = 0x7f110036;

  public static final int UnableToGenerateToken = 0x7f110037;

  public static final int Unauthorized = 0x7f110038;

  /**
   * UnconfirmedUser (0x7f110039) and UserUnconfirmed further down (0x7f110044) are separate
   * fields, 11 apart. Code that maps a value back to a name, or a name to a value, must use the
   * exact field; one cannot stand in for the other.
   */
  public static final int UnconfirmedUser = 0x7f110039;

  public static final int UniqueConstraintViolation = 0x7f11003a;

  /**
   * UserAccessDisabled (0x7f11003b) comes before UserBlocked, UserClosed and UserDisabled because
   * 'A' sorts before 'B', 'C' and 'D'. All four are separate constants. Since values follow
   * position, code must not assume that related names have adjacent values.
   */
  public static final int UserAccessDisabled = 0x7f11003b;

  public static final int UserAlreadyConfirmed = 0x7f11003c;

  public static final int UserBlocked = 0x7f11003d;

  public static final int UserClosed = 0x7f11003e;

  public static final int UserDisabled = 0x7f11003f;

  public static final int UserExchangeDisabled = 0x7f110040;

  public static final int UserNotFound = 0x7f110041;

  public static final int UserPurchaseDisabled = 0x7f110042;

  public static final int UserSellDisabled = 0x7f110043;

  public static final int UserUnconfirmed = 0x7f110044;

  public static final int UserWaitingForConfirmation = 0x7f110045;

  public static final int UsernameAlreadyRegistered = 0x7f110046;

  public static final int WrongKeyParts = 0x7f110047;

  /**
   * WrongPassword is the last capitalized name, at 0x7f110048. The very next field,
   * abc_action_bar_home_description, continues at 0x7f110049. The switch from uppercase to
   * lowercase initials follows character-code order, not a separate numbering range.
   */
  public static final int WrongPassword = 0x7f110048;

  /**
   * Fields whose names start with abc_ form one consecutive block from 0x7f110049 to 0x7f110063,
   * which is 27 fields. Sorting by character code puts all of them ahead of about_us (0x7f110064),
   * because the third letter 'c' (0x63) is lower than 'o' (0x6F).
   */
  public static final int abc_action_bar_home_description = 0x7f110049;

  public static final int abc_action_bar_up_description = 0x7f11004a;

  public static final int abc_action_menu_overflow_description = 0x7f11004b;

  public static final int abc_action_mode_done = 0x7f11004c;

  public static final int abc_activity_chooser_view_see_all = 0x7f11004d;

  public static final int abc_activitychooserview_choose_application = 0x7f11004e;

  public static final int abc_capital_off = 0x7f11004f;

  public static final int abc_capital_on = 0x7f110050;

  public static final int abc_menu_alt_shortcut_label = 0x7f110051;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f110052;

  public static final int abc_menu_delete_shortcut_label = 0x7f110053;

  public static final int abc_menu_enter_shortcut_label = 0x7f110054;

  public static final int abc_menu_function_shortcut_label = 0x7f110055;

  public static final int abc_menu_meta_shortcut_label = 0x7f110056;

  public static final int abc_menu_shift_shortcut_label = 0x7f110057;

  public static final int abc_menu_space_shortcut_label = 0x7f110058;

  public static final int abc_menu_sym_shortcut_label = 0x7f110059;

  public static final int abc_prepend_shortcut_label = 0x7f11005a;

  public static final int abc_search_hint = 0x7f11005b;

  public static final int abc_searchview_description_clear = 0x7f11005c;

  public static final int abc_searchview_description_query = 0x7f11005d;

  public static final int abc_searchview_description_search = 0x7f11005e;

  public static final int abc_searchview_description_submit = 0x7f11005f;

  public static final int abc_searchview_description_voice = 0x7f110060;

  public static final int abc_shareactionprovider_share_with = 0x7f110061;

  public static final int abc_shareactionprovider_share_with_application = 0x7f110062;

  public static final int abc_toolbar_collapse_description = 0x7f110063;

  public static final int about_us = 0x7f110064;

  public static final int accedi = 0x7f110065;

  public static final int accedi_o_registrati_per_usufruire_delle_seguenti_funzionalit = 0x7f110066;

  public static final int access_data = 0x7f110067;

  public static final int access_or_register = 0x7f110068;

  public static final int accesso_non_consentito = 0x7f110069;

  public static final int acquiring_position = 0x7f11006a;

  public static final int address = 0x7f11006b;

  public static final int advanced_filters = 0x7f11006c;

  public static final int advanced_search = 0x7f11006d;

  public static final int ag_missing_connection = 0x7f11006e;

  public static final int alert_giornalieri_via_email = 0x7f11006f;

  /**
   * The field all (0x7f110070) comes before all_categories (0x7f110071) and all_typologies
   * (0x7f110072). When one name is a prefix of another, the shorter name sorts first. The same
   * rule places a bare word ahead of every longer name that begins with it throughout the class.
   */
  public static final int all = 0x7f110070;

  public static final int all_categories = 0x7f110071;

  public static final int all_typologies = 0x7f110072;

  public static final int anno_procedura_n = 0x7f110073;

  public static final int any_price = 0x7f110074;

  /**
   * app_name holds 0x7f110075, position 117. Like every field here it is a constant expression, so
   * an expression such as R$string.app_name + 1 is evaluated when the code is compiled. That
   * particular sum gives 0x7f110076, the value of app_version, only because of the current
   * ordering.
   */
  public static final int app_name = 0x7f110075;

  public static final int app_version = 0x7f110076;

  public static final int appbar_scrolling_view_behavior = 0x7f110077;

  public static final int application_will_be_closed = 0x7f110078;

  public static final int apply = 0x7f110079;

  public static final int area_personale = 0x7f11007a;

  public static final int asset_number = 0x7f11007b;

  public static final int assets_data = 0x7f11007c;

  public static final int asta_preferita = 0x7f11007d;

  public static final int attachment = 0x7f11007e;

  public static final int attachments = 0x7f11007f;

  public static final int attachments_archive = 0x7f110080;

  public static final int attends_sale_operation = 0x7f110081;

  public static final int attends_the_visit = 0x7f110082;

  public static final int attenzione = 0x7f110083;

  public static final int auction_added_to_favorites = 0x7f110084;

  public static final int auction_code = 0x7f110085;

  public static final int auction_removed_from_favorites = 0x7f110086;

  public static final int authentication = 0x7f110087;

  public static final int authorities = 0x7f110088;

  public static final int availability = 0x7f110089;

  public static final int avviso = 0x7f11008a;

  public static final int aziende = 0x7f11008b;

  public static final int banned_auctions = 0x7f11008c;

  public static final int base_price = 0x7f11008d;

  public static final int bike_size_not_found = 0x7f11008e;

  public static final int book_a_visit = 0x7f11008f;

  public static final int booka_visit_message = 0x7f110090;

  public static final int booka_visit_title = 0x7f110091;

  public static final int bottom_sheet_behavior = 0x7f110092;

  public static final int bottomsheet_action_expand_halfway = 0x7f110093;

  public static final int cadastral_data = 0x7f110094;

  public static final int call_number = 0x7f110095;

  public static final int cancel = 0x7f110096;

  public static final int cancel_modifications = 0x7f110097;

  public static final int cant_find_email_address = 0x7f110098;

  public static final int cart_expired = 0x7f110099;

  public static final int cart_not_found = 0x7f11009a;

  public static final int categories = 0x7f11009b;

  public static final int category = 0x7f11009c;

  public static final int category_not_selected = 0x7f11009d;

  public static final int cerca = 0x7f11009e;

  public static final int change_password = 0x7f11009f;

  public static final int change_password_title = 0x7f1100a0;

  public static final int character_counter_content_description = 0x7f1100a1;

  public static final int character_counter_overflowed_content_description = 0x7f1100a2;

  public static final int character_counter_pattern = 0x7f1100a3;

  public static final int chip_text = 0x7f1100a4;

  public static final int choose_application = 0x7f1100a5;

  public static final int choose_category = 0x7f1100a6;

  /**
   * choose_citty is spelled exactly as declared, and every reference must match that spelling.
   * Renaming it changes the identifier that callers compile against, and adding or removing fields
   * before it changes its value 0x7f1100a7.
   */
  public static final int choose_citty = 0x7f1100a7;

  public static final int choose_country = 0x7f1100a8;

  public static final int choose_ordering_criteria = 0x7f1100a9;

  public static final int choose_price_range = 0x7f1100aa;

  public static final int choose_typologies = 0x7f1100ab;

  public static final int choose_typology = 0x7f1100ac;

  public static final int citizenship = 0x7f1100ad;

  public static final int city_of_residence = 0x7f1100ae;

  public static final int clear = 0x7f1100af;

  public static final int clear_filters = 0x7f1100b0;

  public static final int clear_text_end_icon_content_description = 0x7f1100b1;

  public static final int close = 0x7f1100b2;

  public static final int codice_asta_n = 0x7f1100b3;

  /**
   * The field holds only an int identifier, 0x7f1100b4, and no text. Code that needs the
   * associated string must look it up with this value; the class itself stores no strings.
   */
  public static final int com_crashlytics_android_build_id = 0x7f1100b4;

  /**
   * The 15 fields starting with common_google_play_services_ run without a gap from 0x7f1100b5 to
   * 0x7f1100c3. After them come common_open_on_phone and the two common_signin_button_text fields,
   * because 'o' and 's' sort after 'g'.
   */
  public static final int common_google_play_services_enable_button = 0x7f1100b5;

  public static final int common_google_play_services_enable_text = 0x7f1100b6;

  public static final int common_google_play_services_enable_title = 0x7f1100b7;

  public static final int common_google_play_services_install_button = 0x7f1100b8;

  public static final int common_google_play_services_install_text = 0x7f1100b9;

  public static final int common_google_play_services_install_title = 0x7f1100ba;

  public static final int common_google_play_services_notification_channel_name = 0x7f1100bb;

  public static final int common_google_play_services_notification_ticker = 0x7f1100bc;

  public static final int common_google_play_services_unknown_issue = 0x7f1100bd;

  public static final int common_google_play_services_unsupported_text = 0x7f1100be;

  public static final int common_google_play_services_update_button = 0x7f1100bf;

  public static final int common_google_play_services_update_text = 0x7f1100c0;

  public static final int common_google_play_services_update_title = 0x7f1100c1;

  public static final int common_google_play_services_updating_text = 0x7f1100c2;

  public static final int common_google_play_services_wear_update_text = 0x7f1100c3;

  public static final int common_open_on_phone = 0x7f1100c4;

  public static final int common_signin_button_text = 0x7f1100c5;

  /**
   * common_signin_button_text_long (0x7f1100c6) follows common_signin_button_text (0x7f1100c5)
   * because a name sorts directly after any shorter name that is its prefix. An underscore, 0x5F,
   * also sorts before every lowercase letter, which keeps the suffixed form next to its shorter
   * name.
   */
  public static final int common_signin_button_text_long = 0x7f1100c6;

  public static final int con_foto = 0x7f1100c7;

  public static final int con_planimetria = 0x7f1100c8;

  public static final int con_video_hi_res = 0x7f1100c9;

  public static final int con_virtual_tour = 0x7f1100ca;

  public static final int conditions_and_privacy = 0x7f1100cb;

  public static final int confirm = 0x7f1100cc;

  public static final int confirm_data = 0x7f1100cd;

  public static final int confirm_email_signup = 0x7f1100ce;

  public static final int confirm_password = 0x7f1100cf;

  public static final int consent_now = 0x7f1100d0;

  public static final int contact_assistance = 0x7f1100d1;

  public static final int contact_caretaker = 0x7f1100d2;

  public static final int copy = 0x7f1100d3;

  public static final int copyrights = 0x7f1100d4;

  public static final int cosa_cerchi = 0x7f1100d5;

  public static final int country_of_birth = 0x7f1100d6;

  public static final int country_of_residence = 0x7f1100d7;

  public static final int court = 0x7f1100d8;

  public static final int court_of = 0x7f1100d9;

  public static final int courts = 0x7f1100da;

  public static final int crafted_by_elmebex_digital_boutique = 0x7f1100db;

  public static final int crafted_with_love_by_elmebex_digital_boutique = 0x7f1100dc;

  public static final int credenziali_non_riconosciute = 0x7f1100dd;

  public static final int current_password = 0x7f1100de;

  public static final int data_consent = 0x7f1100df;

  public static final int data_successfully_saved = 0x7f1100e0;

  public static final int date_and_time = 0x7f1100e1;

  public static final int date_and_time_court_hearing = 0x7f1100e2;

  public static final int date_of_birth = 0x7f1100e3;

  public static final int date_of_sale = 0x7f1100e4;

  public static final int dati_della_vendita = 0x7f1100e5;

  /**
   * Despite its name, default_web_client_id is an int constant, 0x7f1100e6, like every other field
   * here. It holds no identifier text itself. Any such text has to be fetched by passing this int
   * to a lookup.
   */
  public static final int default_web_client_id = 0x7f1100e6;

  public static final int delete = 0x7f1100e7;

  public static final int delete_account = 0x7f1100e8;

  public static final int delete_saved_search = 0x7f1100e9;

  public static final int delete_this_search = 0x7f1100ea;

  public static final int delivery_mode = 0x7f1100eb;

  public static final int deposit_in_account = 0x7f1100ec;

  public static final int description = 0x7f1100ed;

  public static final int detail = 0x7f1100ee;

  public static final int disconnect_user = 0x7f1100ef;

  public static final int discorsino_privacy = 0x7f1100f0;

  public static final int do_you_have_saved_searches = 0x7f1100f1;

  public static final int e_necessario_reimpostare_la_password = 0x7f1100f2;

  public static final int e_necessario_selezionare_una_categoria_utente = 0x7f1100f3;

  public static final int e_necessario_selezionare_una_tipologia_di_professionista = 0x7f1100f4;

  public static final int email_address = 0x7f1100f5;

  public static final int email_already_taken = 0x7f1100f6;

  public static final int email_error_subject = 0x7f1100f7;

  public static final int email_inviata_con_successo = 0x7f1100f8;

  public static final int email_sar_il_tuo_nome_utente = 0x7f1100f9;

  public static final int empty_state_aste_seguite = 0x7f1100fa;

  public static final int empty_state_aste_seguite_not_logged = 0x7f1100fb;

  public static final int empty_state_ricerche_salvate = 0x7f1100fc;

  public static final int empty_state_ricerche_salvate_explanation = 0x7f1100fd;

  public static final int energy_certification = 0x7f1100fe;

  public static final int error_icon_content_description = 0x7f1100ff;

  public static final int errore_di_connessione = 0x7f110100;

  public static final int es_ricerca_immobiliare_a = 0x7f110101;

  public static final int escluse_aste_bandite = 0x7f110102;

  public static final int escluse_aste_telematiche = 0x7f110103;

  public static final int estimation_value = 0x7f110104;

  public static final int estinta_o_archiviata = 0x7f110105;

  public static final int exclude_banned_auctions = 0x7f110106;

  public static final int expand_button_title = 0x7f110107;

  public static final int expert_report = 0x7f110108;

  public static final int exposed_dropdown_menu_content_description = 0x7f110109;

  public static final int fab_transformation_scrim_behavior = 0x7f11010a;

  public static final int fab_transformation_sheet_behavior = 0x7f11010b;

  public static final int favorite = 0x7f11010c;

  public static final int favorite_auctions = 0x7f11010d;

  public static final int favorite_auctions_and_saved_searches = 0x7f11010e;

  public static final int favorites = 0x7f11010f;

  public static final int fcm_fallback_notification_channel_label = 0x7f110110;

  /**
   * femmina (0x7f110111) and maschio (0x7f11015d) are far apart because ordering is purely
   * alphabetical by name. Values carry no grouping by meaning, so code must never compute one
   * field's value from another's.
   */
  public static final int femmina = 0x7f110111;

  public static final int field_cannot_be_left_empty = 0x7f110112;

  public static final int filters = 0x7f110113;

  public static final int firebase_database_url = 0x7f110114;

  public static final int first_name = 0x7f110115;

  public static final int fiscal_code_ssn = 0x7f110116;

  public static final int floor = 0x7f110117;

  public static final int followed_auctions = 0x7f110118;

  public static final int forgot_password = 0x7f110119;

  public static final int from_date_to_date = 0x7f11011a;

  public static final int from_price_to_price = 0x7f11011b;

  public static final int function_not_yet_implemented = 0x7f11011c;

  /**
   * gcm_defaultSenderId mixes uppercase letters into a lowercase name. Only the first differing
   * character decides the order, so it falls between function_not_yet_implemented and gender: 'c'
   * (0x63) is lower than 'e' (0x65). The later capitals have no effect on its value, 0x7f11011d.
   */
  public static final int gcm_defaultSenderId = 0x7f11011d;

  public static final int gender = 0x7f11011e;

  public static final int genders = 0x7f11011f;

  public static final int genere = 0x7f110120;

  public static final int gestisci_la_privacy = 0x7f110121;

  public static final int giudice = 0x7f110122;

  /**
   * google_api_key (0x7f110123), google_app_id, google_crash_reporting_api_key and
   * google_storage_bucket form a run of four consecutive values ending at 0x7f110126. As with
   * every field, only the int is stored here.
   */
  public static final int google_api_key = 0x7f110123;

  public static final int google_app_id = 0x7f110124;

  public static final int google_crash_reporting_api_key = 0x7f110125;

  public static final int google_storage_bucket = 0x7f110126;

  public static final int gps_disabled = 0x7f110127;

  public static final int gps_permissions_not_granted = 0x7f110128;

  public static final int gps_position = 0x7f110129;

  public static final int hai_gia_delle_ricerche_salvete = 0x7f11012a;

  public static final int handle_personal_data = 0x7f11012b;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f11012c;

  public static final int hint_aziende = 0x7f11012d;

  public static final int hint_immateriali = 0x7f11012e;

  public static final int hint_mobili = 0x7f11012f;

  public static final int i_changed_my_mind = 0x7f110130;

  public static final int i_have_read_and_accept = 0x7f110131;

  public static final int icon_content_description = 0x7f110132;

  public static final int immateriali = 0x7f110133;

  public static final int immobili = 0x7f110134;

  public static final int indietro = 0x7f110135;

  public static final int info = 0x7f110136;

  public static final int info_about_the_app = 0x7f110137;

  public static final int inizio_presentazione_offerte = 0x7f110138;

  public static final int inserisci_le_informazioni_obbligatorie_per_la_registrazione = 0x7f110139;

  public static final int inserisci_provincia_citta_cap_o_indirizzo = 0x7f11013a;

  public static final int insert_address = 0x7f11013b;

  public static final int insert_address_zip_or_city = 0x7f11013c;

  public static final int insert_at_least_a_parameter = 0x7f11013d;

  public static final int insert_date_ascending = 0x7f11013e;

  public static final int insert_date_descending = 0x7f11013f;

  public static final int invalid_credentials = 0x7f110140;

  public static final int invalid_parameter = 0x7f110141;

  public static final int invalid_url = 0x7f110142;

  public static final int item_view_role_description = 0x7f110143;

  public static final int judge = 0x7f110144;

  public static final int judicial_data = 0x7f110145;

  public static final int keyword = 0x7f110146;

  public static final int keyword_explanation = 0x7f110147;

  public static final int laccount_non_e_stato_trovato = 0x7f110148;

  public static final int last_name = 0x7f110149;

  public static final int last_searches = 0x7f11014a;

  public static final int leggi_l_informativa_sulla_privacy = 0x7f11014b;

  public static final int library_name = 0x7f11014c;

  public static final int list = 0x7f11014d;

  public static final int locality_not_specified = 0x7f11014e;

  public static final int location_permissions = 0x7f11014f;

  public static final int location_permissions_not_granted = 0x7f110150;

  public static final int location_permissions_rationale_explanation = 0x7f110151;

  public static final int login = 0x7f110152;

  public static final int login_accedi = 0x7f110153;

  public static final int login_dialog_explanation = 0x7f110154;

  public static final int login_or_register = 0x7f110155;

  public static final int login_required = 0x7f110156;

  public static final int logout = 0x7f110157;

  public static final int lot = 0x7f110158;

  public static final int lot_details = 0x7f110159;

  public static final int mandatory = 0x7f11015a;

  public static final int map = 0x7f11015b;

  public static final int marital_status = 0x7f11015c;

  public static final int maschio = 0x7f11015d;

  /**
   * The material_ fields span 0x7f11015e to 0x7f110171, which is 20 consecutive values, and are
   * sorted within the block by name. material_slider_range_end (0x7f110169) comes before
   * material_slider_range_start (0x7f11016a) because 'e' sorts before 's'.
   */
  public static final int material_clock_display_divider = 0x7f11015e;

  public static final int material_clock_toggle_content_description = 0x7f11015f;

  public static final int material_hour_selection = 0x7f110160;

  public static final int material_hour_suffix = 0x7f110161;

  public static final int material_minute_selection = 0x7f110162;

  public static final int material_minute_suffix = 0x7f110163;

  public static final int material_motion_easing_accelerated = 0x7f110164;

  public static final int material_motion_easing_decelerated = 0x7f110165;

  public static final int material_motion_easing_emphasized = 0x7f110166;

  public static final int material_motion_easing_linear = 0x7f110167;

  public static final int material_motion_easing_standard = 0x7f110168;

  public static final int material_slider_range_end = 0x7f110169;

  public static final int material_slider_range_start = 0x7f11016a;

  public static final int material_timepicker_am = 0x7f11016b;

  public static final int material_timepicker_clock_mode_description = 0x7f11016c;

  public static final int material_timepicker_hour = 0x7f11016d;

  public static final int material_timepicker_minute = 0x7f11016e;

  public static final int material_timepicker_pm = 0x7f11016f;

  public static final int material_timepicker_select_time = 0x7f110170;

  public static final int material_timepicker_text_input_mode_description = 0x7f110171;

  public static final int media = 0x7f110172;

  public static final int mini_preview_n_results = 0x7f110173;

  public static final int mini_preview_n_results_not_geolocalized = 0x7f110174;

  public static final int mini_preview_n_results_not_geolocalized_selected = 0x7f110175;

  public static final int mini_preview_n_results_selected = 0x7f110176;

  public static final int mini_preview_one_geolocalized_result = 0x7f110177;

  public static final int mini_preview_one_geolocalized_result_selected = 0x7f110178;

  public static final int minimum_offer = 0x7f110179;

  public static final int minimum_rise_in_case_of_tender = 0x7f11017a;

  public static final int missing_cart_id = 0x7f11017b;

  public static final int missing_or_invalid_quantity = 0x7f11017c;

  public static final int missing_privacy_content = 0x7f11017d;

  public static final int mobili = 0x7f11017e;

  public static final int modalita_di_consegna = 0x7f11017f;

  public static final int modifica_i_parametri_di_ricerca = 0x7f110180;

  public static final int movie = 0x7f110181;

  /**
   * The mtrl_ fields run from 0x7f110182 to 0x7f1101a4, which is 35 consecutive values. They come
   * after movie (0x7f110181) because "mt" sorts after "mo", and before municipality_of
   * (0x7f1101a5) because 't' (0x74) is lower than 'u' (0x75).
   */
  public static final int mtrl_badge_numberless_content_description = 0x7f110182;

  public static final int mtrl_chip_close_icon_content_description = 0x7f110183;

  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f110184;

  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f110185;

  public static final int mtrl_picker_a11y_next_month = 0x7f110186;

  public static final int mtrl_picker_a11y_prev_month = 0x7f110187;

  public static final int mtrl_picker_announce_current_selection = 0x7f110188;

  public static final int mtrl_picker_cancel = 0x7f110189;

  public static final int mtrl_picker_confirm = 0x7f11018a;

  public static final int mtrl_picker_date_header_selected = 0x7f11018b;

  public static final int mtrl_picker_date_header_title = 0x7f11018c;

  public static final int mtrl_picker_date_header_unselected = 0x7f11018d;

  public static final int mtrl_picker_day_of_week_column_header = 0x7f11018e;

  public static final int mtrl_picker_invalid_format = 0x7f11018f;

  public static final int mtrl_picker_invalid_format_example = 0x7f110190;

  public static final int mtrl_picker_invalid_format_use = 0x7f110191;

  public static final int mtrl_picker_invalid_range = 0x7f110192;

  public static final int mtrl_picker_navigate_to_year_description = 0x7f110193;

  public static final int mtrl_picker_out_of_range = 0x7f110194;

  public static final int mtrl_picker_range_header_only_end_selected = 0x7f110195;

  public static final int mtrl_picker_range_header_only_start_selected = 0x7f110196;

  public static final int mtrl_picker_range_header_selected = 0x7f110197;

  public static final int mtrl_picker_range_header_title = 0x7f110198;

  public static final int mtrl_picker_range_header_unselected = 0x7f110199;

  public static final int mtrl_picker_save = 0x7f11019a;

  public static final int mtrl_picker_text_input_date_hint = 0x7f11019b;

  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f11019c;

  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f11019d;

  public static final int mtrl_picker_text_input_day_abbr = 0x7f11019e;

  public static final int mtrl_picker_text_input_month_abbr = 0x7f11019f;

  public static final int mtrl_picker_text_input_year_abbr = 0x7f1101a0;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f1101a1;

  public static final int mtrl_picker_toggle_to_day_selection = 0x7f1101a2;

  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f1101a3;

  public static final int mtrl_picker_toggle_to_year_selection = 0x7f1101a4;

  public static final int municipality_of = 0x7f1101a5;

  public static final int my_profile = 0x7f1101a6;

  /**
   * n_of_m_results (0x7f1101a7) precedes n_procedura_n and n_results because the second character,
   * an underscore, ties with theirs. The third character then decides: 'o' < 'p' < 'r'. Names with
   * one-letter prefixes such as n_ still sort strictly by characters.
   */
  public static final int n_of_m_results = 0x7f1101a7;

  public static final int n_procedura_n = 0x7f1101a8;

  public static final int n_pubblicazione_n = 0x7f1101a9;

  public static final int n_results = 0x7f1101aa;

  public static final int n_results_of_which_n_ungeolocalized = 0x7f1101ab;

  public static final int n_results_of_which_n_ungeolocalized_selected = 0x7f1101ac;

  public static final int n_results_of_which_one_ungeolocalized = 0x7f1101ad;

  public static final int n_results_of_which_one_ungeolocalized_selected = 0x7f1101ae;

  public static final int nav_app_bar_navigate_up_description = 0x7f1101af;

  public static final int nav_app_bar_open_drawer_description = 0x7f1101b0;

  public static final int need_to_login_to_use_functionalities = 0x7f1101b1;

  public static final int new_password = 0x7f1101b2;

  public static final int new_password_description = 0x7f1101b3;

  public static final int no_account_yet_signup = 0x7f1101b4;

  public static final int no_elements_to_show = 0x7f1101b5;

  public static final int no_email_client_configured = 0x7f1101b6;

  public static final int no_email_client_installed = 0x7f1101b7;

  public static final int no_favorite_auctions = 0x7f1101b8;

  public static final int no_parameters = 0x7f1101b9;

  public static final int no_results = 0x7f1101ba;

  public static final int non_indicata = 0x7f1101bb;

  public static final int not_available = 0x7f1101bc;

  public static final int not_geolocalized = 0x7f1101bd;

  public static final int not_now = 0x7f1101be;

  public static final int not_registered_yet = 0x7f1101bf;

  public static final int not_set = 0x7f1101c0;

  public static final int note = 0x7f1101c1;

  public static final int note_ed_eventi_significativi = 0x7f1101c2;

  public static final int notes = 0x7f1101c3;

  public static final int number_results = 0x7f1101c4;

  public static final int offer_presentation_deadline = 0x7f1101c5;

  public static final int on_boarding = 0x7f1101c6;

  public static final int on_line_services = 0x7f1101c7;

  public static final int onboarding_skip_message = 0x7f1101c8;

  public static final int one_result = 0x7f1101c9;

  public static final int one_result_selected = 0x7f1101ca;

  /**
   * The field or (0x7f1101cb) is placed before order_results_by (0x7f1101cc) and ordered_by
   * (0x7f1101cd). That follows from the prefix rule and then from '_' (0x5F) sorting before 'e'
   * (0x65).
   */
  public static final int or = 0x7f1101cb;

  public static final int order_results_by = 0x7f1101cc;

  public static final int ordered_by = 0x7f1101cd;

  public static final int ordering = 0x7f1101ce;

  public static final int ordina = 0x7f1101cf;

  public static final int ordinance = 0x7f1101d0;

  public static final int other_info = 0x7f1101d1;

  public static final int over_n_results = 0x7f1101d2;

  public static final int participate = 0x7f1101d3;

  public static final int participate_the_auction = 0x7f1101d4;

  public static final int password_confirm = 0x7f1101d5;

  public static final int password_reset_description = 0x7f1101d6;

  public static final int password_toggle_content_description = 0x7f1101d7;

  public static final int passwords_must_match = 0x7f1101d8;

  public static final int path_password_eye = 0x7f1101d9;

  public static final int path_password_eye_mask_strike_through = 0x7f1101da;

  public static final int path_password_eye_mask_visible = 0x7f1101db;

  public static final int path_password_strike_through = 0x7f1101dc;

  public static final int person = 0x7f1101dd;

  public static final int personal_notes_and_more = 0x7f1101de;

  public static final int picture = 0x7f1101df;

  public static final int place_of_birth = 0x7f1101e0;

  public static final int place_of_delivery = 0x7f1101e1;

  public static final int place_of_inquiries_presentation = 0x7f1101e2;

  public static final int place_of_offer_presentation = 0x7f1101e3;

  public static final int place_of_sale = 0x7f1101e4;

  /**
   * The places_ fields, from 0x7f1101e5 to 0x7f1101ec, are eight consecutive values. They sit
   * between place_of_sale and planimetries because "places" continues past "place_" with 's' where
   * the other has '_', and '_' sorts lower.
   */
  public static final int places_autocomplete_clear_button = 0x7f1101e5;

  public static final int places_autocomplete_label = 0x7f1101e6;

  public static final int places_autocomplete_no_results_for_query = 0x7f1101e7;

  public static final int places_autocomplete_search_hint = 0x7f1101e8;

  public static final int places_cancel = 0x7f1101e9;

  public static final int places_powered_by_google = 0x7f1101ea;

  public static final int places_search_error = 0x7f1101eb;

  public static final int places_try_again = 0x7f1101ec;

  public static final int planimetries = 0x7f1101ed;

  public static final int planimetry = 0x7f1101ee;

  public static final int preference_copied = 0x7f1101ef;

  public static final int presentation_of_offers = 0x7f1101f0;

  public static final int previous_sales = 0x7f1101f1;

  public static final int prezzo_nd = 0x7f1101f2;

  public static final int price = 0x7f1101f3;

  public static final int price_ascending = 0x7f1101f4;

  public static final int price_descending = 0x7f1101f5;

  public static final int price_range = 0x7f1101f6;

  public static final int privacy_consent_dialog_explanation = 0x7f1101f7;

  public static final int privacy_management = 0x7f1101f8;

  public static final int privacy_policy = 0x7f1101f9;

  public static final int procedure_details_and_contacts = 0x7f1101fa;

  public static final int procedure_number = 0x7f1101fb;

  public static final int procedure_role_date_ascending = 0x7f1101fc;

  public static final int procedure_role_date_descending = 0x7f1101fd;

  public static final int procedure_type = 0x7f1101fe;

  public static final int procedure_year = 0x7f1101ff;

  public static final int professional = 0x7f110200;

  public static final int professionista_s = 0x7f110201;

  public static final int profile = 0x7f110202;

  public static final int project_id = 0x7f110203;

  public static final int province_of = 0x7f110204;

  public static final int publication_number = 0x7f110205;

  public static final int publishing_date_ascending = 0x7f110206;

  public static final int publishing_date_descending = 0x7f110207;

  public static final int push_notifications = 0x7f110208;

  public static final int real_time_notifications = 0x7f110209;

  public static final int receive_email_updates = 0x7f11020a;

  public static final int receive_email_updates_explanation = 0x7f11020b;

  public static final int receive_push_notifications = 0x7f11020c;

  public static final int receive_push_notifications_explanation = 0x7f11020d;

  public static final int receive_updates_on_this_search = 0x7f11020e;

  public static final int recent_search = 0x7f11020f;

  public static final int recent_searches = 0x7f110210;

  public static final int registration_email_confirmation_login = 0x7f110211;

  public static final int registration_email_confirmation_signup = 0x7f110212;

  public static final int remove = 0x7f110213;

  public static final int remove_current_profile = 0x7f110214;

  public static final int remove_position = 0x7f110215;

  public static final int rename = 0x7f110216;

  public static final int report_problem_or_send_suggestion = 0x7f110217;

  public static final int report_to_staff = 0x7f110218;

  public static final int reporting_on_lot = 0x7f110219;

  public static final int request = 0x7f11021a;

  public static final int request_presentation_deadline = 0x7f11021b;

  public static final int request_sent = 0x7f11021c;

  public static final int request_sent_password_explanation = 0x7f11021d;

  public static final int restore = 0x7f11021e;

  public static final int result = 0x7f11021f;

  public static final int results = 0x7f110220;

  public static final int ricerche_salvate = 0x7f110221;

  public static final int ricevi_avvisi_per_email = 0x7f110222;

  public static final int rimuovere_questa_asta_dai_preferiti = 0x7f110223;

  public static final int ritenta = 0x7f110224;

  public static final int role = 0x7f110225;

  public static final int role_and_lot = 0x7f110226;

  public static final int rooms = 0x7f110227;

  /**
   * s_salvo_prolungamento (0x7f110228) falls between rooms and sale_data. After the shared 's',
   * its underscore (0x5F) sorts below the 'a' (0x61) of sale_data, so every name beginning with s_
   * comes before every name beginning with sa.
   */
  public static final int s_salvo_prolungamento = 0x7f110228;

  public static final int sale_data = 0x7f110229;

  public static final int sale_date = 0x7f11022a;

  public static final int sale_date_ascending = 0x7f11022b;

  public static final int sale_date_descending = 0x7f11022c;

  public static final int sale_date_from = 0x7f11022d;

  public static final int sale_date_to = 0x7f11022e;

  public static final int sale_history = 0x7f11022f;

  public static final int sale_mode = 0x7f110230;

  public static final int sale_type = 0x7f110231;

  public static final int salvare_la_ricerca_domanda = 0x7f110232;

  /**
   * save (0x7f110233), save_search (0x7f110234) and saved_search (0x7f110235) show both ordering
   * rules at once. The bare word comes first as a prefix, then the underscore variant, and then
   * the 'd' variant, because '_' (0x5F) is lower than 'd' (0x64).
   */
  public static final int save = 0x7f110233;

  public static final int save_search = 0x7f110234;

  public static final int saved_search = 0x7f110235;

  public static final int saved_search_description_explanation = 0x7f110236;

  public static final int saved_searches = 0x7f110237;

  public static final int saved_searches_switch_explanation = 0x7f110238;

  public static final int scaricamento_dei_documenti_in_formato_zip = 0x7f110239;

  public static final int scheda_dettagliata_info = 0x7f11023a;

  public static final int scheda_dettagliata_presentazione_offerte = 0x7f11023b;

  public static final int search = 0x7f11023c;

  public static final int search_address = 0x7f11023d;

  public static final int search_menu_title = 0x7f11023e;

  public static final int search_place_or_address = 0x7f11023f;

  public static final int search_results = 0x7f110240;

  public static final int search_saved = 0x7f110241;

  public static final int security_deposit = 0x7f110242;

  public static final int segnala_allo_staff_spiegazione = 0x7f110243;

  public static final int select = 0x7f110244;

  public static final int select_a_gender = 0x7f110245;

  public static final int select_gender_explanation = 0x7f110246;

  public static final int select_municipality = 0x7f110247;

  public static final int select_price_range = 0x7f110248;

  public static final int select_typology = 0x7f110249;

  public static final int select_typology_of_interest = 0x7f11024a;

  public static final int selected_tipologies = 0x7f11024b;

  public static final int seleziona_luogo = 0x7f11024c;

  public static final int seleziona_paese = 0x7f11024d;

  public static final int send = 0x7f11024e;

  public static final int send_email = 0x7f11024f;

  public static final int send_with = 0x7f110250;

  public static final int service_not_available_try_later = 0x7f110251;

  public static final int service_temporarily_unavailable_please_try_later = 0x7f110252;

  public static final int settings = 0x7f110253;

  public static final int setup_a_price_range = 0x7f110254;

  public static final int share = 0x7f110255;

  public static final int share_this_app = 0x7f110256;

  public static final int show = 0x7f110257;

  public static final int show_n_results = 0x7f110258;

  public static final int show_one_result = 0x7f110259;

  public static final int signup = 0x7f11025a;

  public static final int signup_explanation = 0x7f11025b;

  public static final int signup_privacy_button_2 = 0x7f11025c;

  public static final int signup_title = 0x7f11025d;

  public static final int skip = 0x7f11025e;

  public static final int sospesa = 0x7f11025f;

  public static final int square_meters = 0x7f110260;

  public static final int starting_from_price = 0x7f110261;

  /**
   * All values share the same upper 16 bits, 0x7f11, and the highest byte, 0x7f, has its top bit
   * clear. Every value is therefore a positive int, so signed comparisons and sorting of these
   * constants agree with their hexadecimal order.
   */
  public static final int status_bar_notification_info_overflow = 0x7f110262;

  public static final int street_address = 0x7f110263;

  public static final int summary_collapsed_preference_list = 0x7f110264;

  public static final int supervision_of_sales_operations = 0x7f110265;

  public static final int supervision_of_visits = 0x7f110266;

  public static final int telematic_auctions = 0x7f110267;

  public static final int tender_end_date = 0x7f110268;

  public static final int tender_start_date = 0x7f110269;

  public static final int terms_and_conditions = 0x7f11026a;

  public static final int there_are_n_assets_less = 0x7f11026b;

  public static final int there_are_n_more_assets = 0x7f11026c;

  public static final int theres_a_new_asset_in_the_search = 0x7f11026d;

  public static final int tipologia_professionista = 0x7f11026e;

  public static final int title_dashboard = 0x7f11026f;

  public static final int title_home = 0x7f110270;

  public static final int title_notifications = 0x7f110271;

  public static final int titolo_della_ricerca = 0x7f110272;

  public static final int too_many_results = 0x7f110273;

  /**
   * tour_360 contains digits and still sorts only by character codes. It follows too_many_results
   * (0x7f110273) because 'u' (0x75) is higher than 'o' (0x6F), which gives it 0x7f110274.
   */
  public static final int tour_360 = 0x7f110274;

  public static final int trend = 0x7f110275;

  public static final int tribunal_authority = 0x7f110276;

  public static final int tribunale_di_with_parameter = 0x7f110277;

  public static final int tribunale_ente = 0x7f110278;

  public static final int type = 0x7f110279;

  public static final int typologies = 0x7f11027a;

  public static final int typology = 0x7f11027b;

  public static final int unavailable_symbol = 0x7f11027c;

  public static final int unexpected_error = 0x7f11027d;

  public static final int up_to_price = 0x7f11027e;

  public static final int use_current_position = 0x7f11027f;

  public static final int user_data = 0x7f110280;

  public static final int user_delete_explanation = 0x7f110281;

  public static final int user_profile = 0x7f110282;

  public static final int user_removal_post_explanation = 0x7f110283;

  /**
   * v7_preference_off (0x7f110284) sorts before v7_preference_on (0x7f110285) because the two
   * names first differ at 'f' versus 'n'. Both come ahead of vai_ad_astetelematiche_dot_it, since
   * the digit '7' (0x37) is lower than any letter.
   */
  public static final int v7_preference_off = 0x7f110284;

  public static final int v7_preference_on = 0x7f110285;

  public static final int vai_ad_astetelematiche_dot_it = 0x7f110286;

  public static final int verify_email_explanation = 0x7f110287;

  public static final int video = 0x7f110288;

  public static final int view_notes = 0x7f110289;

  public static final int virtual_tour = 0x7f11028a;

  public static final int warning = 0x7f11028b;

  public static final int with_hi_res_video = 0x7f11028c;

  public static final int with_picture = 0x7f11028d;

  public static final int with_planimetry = 0x7f11028e;

  public static final int with_virtual_tour_360 = 0x7f11028f;

  public static final int you_have_saved_searches_login = 0x7f110290;

  public static final int you_haven_t_confirmed_your_email_address_yet = 0x7f110291;

  public static final int you_haven_t_received_the_confirmation_email = 0x7f110292;

  public static final int you_need_to_apply_filters = 0x7f110293;

  public static final int you_need_to_consent_to_privacy_policy = 0x7f110294;

  public static final int you_need_to_select_category = 0x7f110295;

  /**
   * zip_code is the last field and holds the highest value, 0x7f110296. Its position is 0x296, or
   * 662, which confirms 663 fields numbered without gaps. A field added at the end would take
   * 0x7f110297 without changing any existing value.
   */
  public static final int zip_code = 0x7f110296;

  /**
   * The private constructor is the class's only constructor, so no code outside it can create an
   * instance. Combined with the final modifier, this leaves the static constants as the class's
   * only use.
   */
  private R$string() {}
}
