/*
 * Maps Russian interface texts to English and picks which of the two languages to show. A static
 * initializer fills one lookup table, keyed by exact Russian strings, before any method here can
 * run. Nothing in this class writes to the table after that, so it is only read. resolve turns a
 * stored preference and the device language into "ru" or "en". has reports whether a string is a
 * known key. text returns the Russian string untouched for "ru" and the English form otherwise,
 * falling back to the original when there is no entry. The three methods share only the table and
 * may be called in any order.
 */
package ru.obtatix.vpn;

import java.util.HashMap;
import java.util.Map;

/**
 * Final, with package-private static members only. There is no per-instance state, so every caller
 * shares the single table below.
 */
final class TranslationCatalog {
    /**
     * Keyed by the exact Russian text, character for character. Case, punctuation, the single "…"
     * character, guillemets, embedded newlines and leading or trailing spaces all take part in the
     * match. A key that differs by one space finds no entry, and text then returns the Russian
     * input. The JVM finishes class initialization before any static method here runs, so no
     * caller can see a half-filled table. Every value is a non-null literal, so getOrDefault in
     * text never yields null for a non-null input.
     */
    private static final Map<String, String> EN = new HashMap<>();

    static {
        // HashMap.put replaces an existing mapping. If the same Russian key were added twice, the
        // later English text would silently win. Different keys may share one value: several
        // distinct "Аккаунт изменился…" sentences below all map to "Account changed. Sign in
        // again."
        EN.put("Сервер не ответил за время подключения. Попробуйте подключиться снова.",
               "The server did not respond in time. Try connecting again.");
        EN.put("Автозапуск не дождался сервера. Откройте приложение и подключитесь вручную.",
               "Automatic connection could not reach the server. Open the app and connect manually.");
        EN.put("Предыдущий запрос подключения ещё завершается. Попробуйте чуть позже.",
               "The previous connection request is still finishing. Try again shortly.");
        // Progress texts end with the single "…" character, not three periods. Passing "Получаем
        // настройки..." with three dots finds no key, so text returns it unchanged.
        EN.put("Получаем настройки…", "Getting settings…");
        EN.put("Отправить отчёт владельцу", "Send report to the owner");
        EN.put("Ни один вход не отвечает на этой сети. Попробуйте другую сеть или повторите позже.",
               "No entry point answers on this network. Try another network or retry later.");
        EN.put("Подготавливаем подключение…", "Preparing connection…");
        EN.put("Запускаем туннель…", "Starting tunnel…");
        EN.put("Проверяем соединение…", "Checking connection…");
        // The two "no internet" wordings are separate keys with different English forms. The
        // lookup never normalises or matches partially, so each exact phrasing needs its own
        // entry.
        EN.put("Нет интернета. Ожидаем сеть…", "No internet. Waiting for network…");
        EN.put("Нет интернета. Подключимся, когда появится сеть…",
               "No internet. We will connect when the network returns…");
        EN.put("Сеть восстановлена. Восстанавливаем VPN…", "Network restored. Reconnecting VPN…");
        EN.put("Восстанавливаем защищённое подключение…", "Restoring your secure connection…");
        EN.put("Восстанавливаем подключение…", "Restoring connection…");
        EN.put("Восстанавливаем VPN…", "Reconnecting VPN…");
        EN.put("Вы не защищены. Переподключаемся…", "You are not protected. Reconnecting…");
        EN.put("Не удалось проверить время сервера. Повторите подключение.",
               "Could not verify the server time. Try connecting again.");
        EN.put("Управление", "Management");
        EN.put("Ошибки и диагностика", "Errors and diagnostics");
        EN.put("Технические события подключения отправляются автоматически: этап, код ошибки и версия. Без ключей и истории посещений.",
               "Connection events are sent automatically: stage, error code and version. No keys or browsing history.");
        // The country name, the label and the combined "country: Japan. Choose country" sentence
        // are separate entries. The combined key matches only as a whole string; the lookup never
        // assembles it from the shorter pieces.
        EN.put("Япония", "Japan");
        EN.put("Страна подключения", "Server country");
        EN.put("Страна подключения: Япония. Выбрать страну",
               "Server country: Japan. Choose country");
        EN.put("США — пока недоступно", "United States — unavailable");
        EN.put("Германия — пока недоступно", "Germany — unavailable");
        // This key and " мс" below are fragments with a trailing or leading space. Translated one
        // at a time and then joined, text("Пинг до сервера: ", "en") + 42 + text(" мс", "en")
        // gives "Server ping: 42 ms". Passing the already joined "Пинг до сервера: 42 мс" finds no
        // key and returns the Russian whole.
        EN.put("Пинг до сервера: ", "Server ping: ");
        EN.put("Пинг появится после подключения", "Latency appears after connecting");
        EN.put("Проверка задержки через VPN, не игровой пинг",
               "Latency check through the VPN, not game latency");
        EN.put(" мс", " ms");
        EN.put("Игровые сервисы", "Gaming services");
        EN.put("Российские сайты", "Russian websites");
        EN.put("Остальной интернет", "Other internet");
        // The trailing " · " is part of the key, so this fragment matches only when passed with
        // that separator. The English value keeps the same separator, so anything appended after
        // it stays spaced alike in both languages.
        EN.put("Личный VPN · ", "Personal VPN · ");
        EN.put("Обновить доступы", "Refresh access");
        EN.put("Дождитесь текущего обновления.", "Wait for the current refresh to finish.");
        EN.put("Закройте открытое окно, затем обновите страницу.", "Close the dialog, then refresh the page.");
        EN.put("В кабинете уже выполняется действие. Повторите после его завершения.",
               "An account action is in progress. Try again when it finishes.");
        EN.put("Обновление затянулось. Проверьте интернет; несохранённые изменения оставлены.",
               "Refresh is taking too long. Check your internet; unsaved changes were kept.");
        EN.put("Не удалось обновить кабинет. Несохранённые изменения оставлены.",
               "Could not refresh your account. Unsaved changes were kept.");
        EN.put("Перезагрузить страницу?", "Reload page?");
        EN.put("На этой странице нет обновления с сохранением черновика. Введённые на ней данные могут быть потеряны.",
               "This page cannot refresh while preserving drafts. Your input may be lost.");
        EN.put("Оставить страницу", "Keep page");
        EN.put("Перезагрузить", "Reload");
        EN.put("Страница не ответила. Проверьте интернет.",
               "The page did not respond. Check your internet.");
        // Several independent puts share this line and some lines below. Their order matters only
        // if a key repeats, because the later put would replace the earlier one.
        EN.put("Настройки", "Settings"); EN.put("Кабинет", "Account"); EN.put("Не удалось сохранить устройство.", "Could not save this device."); EN.put("Умный фильтр", "Smart filter");
        EN.put("Все сайты напрямую", "All websites direct"); EN.put("Весь интернет", "All internet"); EN.put("Свои правила", "Custom rules");
        EN.put("Подключение", "Connection"); EN.put("Не подключён", "Disconnected"); EN.put("Войти в кабинет", "Sign in");
        EN.put("Подключить VPN", "Connect VPN"); EN.put("Диагностика ошибки", "Error diagnostics");
        EN.put("Умный фильтр по умолчанию",
               "Smart filter by default");
        EN.put("Пульт: стрелки для выбора · OK для действия",
               "Remote: arrows to select · OK to confirm");
        EN.put("Телевизор в вашем аккаунте",
               "TV in your account");
        EN.put("Войдите с тем же логином, что на телефоне. Свободное место выберется автоматически при подключении.",
               "Use the same login as on your phone. A free slot is selected automatically when connecting.");
        EN.put("Поделиться VPN", "Share VPN");
        EN.put("OBTATIX VPN — приложение и подключение: ",
               "OBTATIX VPN — app and connection: ");
        EN.put("Поделиться OBTATIX VPN", "Share OBTATIX VPN");
        EN.put("Скопировать", "Copy");
        EN.put("Общая ссылка скопирована", "Public link copied");
        EN.put("Закрыть", "Close");
        EN.put("Осталось доступа", "Access remaining");
        EN.put("Продлить доступ", "Renew access");
        EN.put("Проверяем срок…", "Checking access…");
        // The key ends with a space, and the English "via " keeps it. Text appended after the
        // translated fragment therefore stays separated by one space in either language.
        EN.put("Связаться с владельцем для оплаты в ",
               "Contact the owner to pay via ");
        EN.put("Владелец ещё не указал этот контакт.",
               "The owner has not added this contact yet.");
        EN.put("Не удалось открыть ссылку. Установите приложение или браузер.",
               "Could not open the link. Install the app or a browser.");
        EN.put("Срок не получен", "Access term unavailable");
        EN.put("Без ограничения", "Unlimited");
        // The several expiry sentences in this area are distinct keys with their own English
        // forms. A caller must pass exactly one of these wordings, or the Russian comes back
        // untranslated.
        EN.put("Срок доступа закончился. Выберите срок и оплатите продление.",
               "Access has expired. Choose a term and pay to renew.");
        EN.put("Скоро VPN отключится. Продлите доступ.",
               "VPN will disconnect soon. Renew access.");
        EN.put("Срок скоро завершится. Продлите доступ.",
               "Access expires soon. Renew access.");
        EN.put("Срок завершился. Уточните продление у владельца.",
               "Access expired. Contact the owner to renew.");
        EN.put("Контакты для продления пока не указаны.",
               "Renewal contacts have not been added yet.");
        EN.put("Продлить доступ сейчас", "Renew access now");
        EN.put("Проверяем устройства…", "Checking devices…");
        EN.put("Мои устройства",
               "My devices");
        EN.put("Управляйте подключениями своих устройств",
               "Manage your device connections");
        // The guillemets around «В сети» are part of the key. The English value drops them, so
        // only the Russian string with those exact quote characters matches.
        EN.put("Место выдаётся на время подключения и освобождается после отключения. «В сети» — недавнее подключение.",
               "A slot is assigned while connected and released after disconnecting. Online means recently connected.");
        EN.put("Открыть кабинет", "Open account");
        EN.put("Загружаем список…", "Loading devices…");
        EN.put("Не удалось получить список. Обновите данные при доступном интернете.",
               "Could not load devices. Refresh when internet is available.");
        EN.put("Свободное место", "Free slot"); EN.put("Без названия", "Unnamed");
        EN.put("Это устройство", "This device"); EN.put("Свободно", "Available");
        EN.put("Недоступно для подключения", "Unavailable for connection"); EN.put("Занято", "In use");
        EN.put("Статус неизвестен", "Unknown status"); EN.put("Подготавливается", "Preparing");
        EN.put("Активность неизвестна", "Unknown activity"); EN.put("В сети", "Online");
        EN.put("Ещё не подключался", "Not connected yet"); EN.put("Нет недавней активности", "No recent activity");
        EN.put("Ожидаем обновление данных", "Waiting for updated data");
        EN.put("Нет свежих данных о подключённых устройствах.", "No recent data about connected devices.");
        EN.put("Сейчас нет подключённых устройств. После подключения статус обновится автоматически.",
               "No devices are connected now. Status updates automatically after connecting.");
        EN.put("Аккаунт изменился.", "Account changed.");
        EN.put("Не удалось запустить VPN. Повторите подключение.",
               "Could not start VPN. Connect again.");
        EN.put("Разрешение на VPN не выдано. Его можно выдать при следующем подключении.",
               "VPN permission was not granted. You can grant it the next time you connect.");
        EN.put("VPN подключён", "VPN connected");
        EN.put("Подключаем…", "Connecting…");
        EN.put("Срок доступа истёк", "Access expired");
        EN.put("Не удалось подключиться", "Connection failed");
        // "Отменить" here and "Отмена" further down are separate keys with the same value
        // "Cancel". The table maps one way only, so an English string cannot be looked up to get
        // its Russian source.
        EN.put("Отключить VPN", "Disconnect VPN"); EN.put("Отменить", "Cancel");
        EN.put("Оплатить доступ", "Pay for access");
        EN.put("Отчёта об ошибке пока нет.", "No error report yet.");
        EN.put("Отчёт будет отправлен в кабинет владельца OBTATIX VPN. Ключи и данные входа скрыты.",
               "The report will be sent to the OBTATIX VPN owner's account. Keys and login details are hidden.");
        EN.put("Отчёт об ошибке", "Error report"); EN.put("OBTATIX VPN · диагностика", "OBTATIX VPN · diagnostics");
        EN.put("Отчёт скопирован.", "Report copied.");
        EN.put("Отправить", "Send");
        EN.put("Для отправки откройте отчёт заново в своём кабинете. Отчёт можно скопировать.",
               "Reopen the report in your account to send it. You can also copy it.");
        EN.put("Отправляем отчёт…", "Sending report…");
        EN.put("Аккаунт изменился. Войдите заново.", "Account changed. Sign in again.");
        EN.put("Аккаунт изменился. Обновите вход.", "Account changed. Sign in again.");
        // Three entries share this line. "Отчёт №" and the sentence starting with a space read as
        // one sentence around a number: text("Отчёт №", "en") + 17 + text(" получен. …", "en")
        // gives "Report #17 received. …". "Отправлено" is a separate entry.
        EN.put("Отчёт №", "Report #"); EN.put(" получен. Он доступен владельцу в разделе «Связь и отчёты».",
               " received. The owner can find it in Contact and reports."); EN.put("Отправлено", "Sent");
        EN.put("Не удалось отправить. Повторите или скопируйте отчёт.",
               "Could not send. Try again or copy the report.");
        EN.put("Найти сайт", "Find a website"); EN.put("Подключитесь один раз, чтобы загрузить правила.",
               "Connect once to load your rules."); EN.put("Открыть VPN", "Open VPN"); EN.put("Что идёт через VPN", "What goes through VPN");
        EN.put("Не удалось прочитать правила. Обновите данные.",
               "Could not read rules. Refresh the data.");
        EN.put("Выбрать сайты", "Choose websites");
        EN.put("Выберите режим подключения. Изменения сохраняются в вашем аккаунте.",
               "Choose a connection mode. Changes are saved to your account.");
        EN.put("Галочка — через VPN. Без галочки — обычный интернет.",
               "Checked: through VPN. Unchecked: direct internet.");
        // The trailing " · " separator is part of the key, so only the fragment passed with that
        // separator, not the bare "Отдельные сайты", is translated.
        EN.put("Отдельные сайты · ", "Individual websites · ");
        EN.put("Через VPN", "Through VPN");
        EN.put("Напрямую", "Direct");
        EN.put("Сохранить правила", "Save rules");
        // This key and the one starting with ". Если VPN…" are two halves of one sentence around
        // an inserted value. Each half is translated separately, and each English half keeps the
        // boundary space or leading period so the joined text reads correctly.
        EN.put("Настройки сохранятся только для ",
               "Settings will be saved only for ");
        EN.put(". Если VPN включён, список обновится автоматически примерно за минуту.",
               ". When VPN is connected, the list updates automatically in about a minute.");
        EN.put("Правила сохранены", "Rules saved");
        EN.put("Правила уже изменились", "Rules have changed");
        EN.put("В другом окне сохранены новые настройки. Перечитать их? Текущий черновик будет заменён.",
               "New settings were saved in another window. Load them? Your current draft will be replaced.");
        EN.put("Оставить черновик", "Keep draft");
        EN.put("Перечитать", "Reload");
        EN.put("Проверьте настройки и повторите.", "Check your settings and try again.");
        EN.put("Автозапуск VPN", "Start VPN automatically");
        EN.put("Не удалось сохранить автозапуск. Попробуйте ещё раз.",
               "Could not save automatic start. Try again.");
        EN.put("Настройка сохранена. Подключите VPN для её применения.",
               "Setting saved. Connect VPN to apply it.");
        EN.put("Включать VPN после перезагрузки устройства.",
               "Start VPN after restarting this device.");
        EN.put("После перезагрузки и разблокировки будет получено новое подключение из общего пула. Может требоваться разрешение на фоновый запуск.",
               "After restarting and unlocking, a new connection is allocated from the shared pool. Background start permission may be required.");
        EN.put("Подключите VPN один раз для подготовки автозапуска.",
               "Connect VPN once to prepare automatic start.");
        // The leading space belongs to the key, so " · точно" matches only as a suffix fragment
        // with that space. The English " · exact" keeps it.
        EN.put(" · точно", " · exact");
        EN.put("Удалить правило ", "Delete rule ");
        // The limit of 200 is only part of the matched text; this table enforces nothing. Changing
        // the number in either language means editing both the key and the value, or the entry
        // stops matching.
        EN.put("Можно добавить не больше 200 сайтов.", "You can add up to 200 websites.");
        EN.put("Этот сайт уже добавлен.", "This website is already added.");
        EN.put("Введите домен сайта, например steam.com.", "Enter a website domain, such as steam.com.");
        EN.put("Профиль",
               "Profile");
        EN.put("Клиенты и оплаты",
               "Customers and payments");
        EN.put("Доступы и сроки",
               "Access and terms");
        EN.put("Тариф и оплата",
               "Plan and payment");
        EN.put("Версии и обновления",
               "Versions and updates");
        EN.put("О приложении",
               "About");
        EN.put("Установлена версия ", "Installed version "); EN.put("Выйти из аккаунта", "Sign out");
        EN.put("Связаться / продлить", "Contact / renew");
        EN.put("Выйти из аккаунта?", "Sign out?");
        EN.put("VPN на этом устройстве будет отключён.", "VPN will disconnect on this device.");
        EN.put("Отмена", "Cancel");
        EN.put("Выйти", "Sign out");
        // The key ends with two newline characters, and the English value keeps both. Text placed
        // after the translated fragment therefore stays separated by a blank line in either
        // language.
        EN.put("Откройте этот адрес на телефоне или компьютере:\n\n",
               "Open this address on your phone or computer:\n\n");
        EN.put("Понятно", "OK");
        EN.put("Мои контакты",
               "My contacts");
        EN.put("Этот раздел удобнее заполнять на телефоне или компьютере. Войдите в тот же аккаунт:\n\n",
               "This section is easier to complete on a phone or computer. Sign in to the same account:\n\n");
        EN.put("Вход в OBTATIX VPN", "Sign in to OBTATIX VPN");
        EN.put("Ваш аккаунт · ", "Your account · ");
        EN.put("VPN на телевизоре будет отключён.", "VPN will disconnect on this TV.");
        EN.put("Введите тот же логин и пароль, что в кабинете на телефоне.",
               "Enter the same username and password as on your phone.");
        EN.put("Логин", "Username"); EN.put("Пароль", "Password");
        EN.put("Войти",
               "Sign in");
        EN.put("Для нового аккаунта получите приглашение у владельца и зарегистрируйтесь на телефоне.",
               "For a new account, ask the owner for an invitation and sign up on your phone.");
        EN.put("Введите логин и пароль.", "Enter your username and password.");
        EN.put("Входим…", "Signing in…");
        EN.put("Назад к настройкам", "Back to settings");
        EN.put("Поиск сайтов", "Website search"); EN.put("Например, YouTube или Steam", "For example, YouTube or Steam");
        EN.put("Найти", "Search");
        // The range 2 to 100 exists only inside the message; no length check happens in this
        // class.
        EN.put("Введите от 2 до 100 символов.", "Enter between 2 and 100 characters.");
        EN.put("Ищем…", "Searching…");
        EN.put("Ничего не найдено.", "No results.");
        EN.put("Выберите сайт, чтобы добавить правило.", "Select a website to add a rule.");
        EN.put("Сначала подключитесь один раз, чтобы получить доступ.",
               "Connect once first to get access.");
        EN.put("Можно добавить до 200 сайтов.", "You can add up to 200 websites.");
        EN.put("Этот сайт уже есть в правилах.", "This website is already in your rules.");
        // The English text quotes "Save rules", the value of the "Сохранить правила" entry. If
        // that label's English changes, this sentence needs a matching edit, since nothing links
        // the two entries.
        EN.put("Сайт добавлен. Нажмите «Сохранить правила».",
               "Website added. Select Save rules.");
        EN.put("Не удалось добавить сайт.", "Could not add website.");
        EN.put("Назад", "Back"); EN.put("Назад в кабинете", "Back in account"); EN.put("Личный кабинет", "My account");
        EN.put("Не удалось проверить защищённое соединение с кабинетом.",
               "Could not verify the secure connection to your account.");
        EN.put("Не удалось обновить страницу. Проверьте интернет.",
               "Could not refresh the page. Check your internet.");
        EN.put("Для подключения откройте вкладку «VPN».", "Open the VPN tab to connect.");
        EN.put("Дождитесь подготовки подключения.", "Wait for connection preparation to finish.");
        EN.put("Есть несохранённые правила", "Unsaved rules");
        EN.put("Оставить изменения и перейти?",
               "Discard changes and continue?");
        EN.put("Остаться", "Stay"); EN.put("Перейти", "Continue");
        EN.put("Не удалось выполнить действие.", "Could not complete the action.");
        EN.put("Исходники", "Source code"); EN.put("Лицензия", "License");
        EN.put("Лицензия включена в исходники приложения.", "The license is included in the app source code.");
        // This key starts with a lower-case letter. Keys are compared case-sensitively, so "Не
        // определена" with a capital would not match and would come back unchanged.
        EN.put("не определена", "unknown"); EN.put("Обновляем…", "Refreshing…");
        EN.put("Отпустите, чтобы обновить", "Release to refresh"); EN.put("Потяните, чтобы обновить", "Pull to refresh");
        EN.put("Введите логин и пароль своего кабинета.",
               "Enter your account username and password.");
        EN.put("Не удалось открыть вход. Проверьте интернет.",
               "Could not open sign-in. Check your internet.");
        EN.put("Не удалось подготовить защищённый вход.",
               "Could not prepare secure sign-in.");
        EN.put("Слишком много попыток. Подождите перед повторным входом.",
               "Too many attempts. Wait before signing in again.");
        EN.put("Проверьте логин и пароль.", "Check your username and password.");
        EN.put("Вход пока недоступен. Попробуйте позже.",
               "Sign-in is unavailable. Try again later.");
        EN.put("Сервер не подтвердил вход.", "The server did not confirm sign-in.");
        EN.put("Недопустимый адрес запроса.", "Invalid request address.");
        EN.put("Аккаунт изменился. Обновите вход в кабинет.",
               "Account changed. Sign in again.");
        EN.put("Обновите вход в кабинет.", "Sign in again.");
        EN.put("Слишком большой список настроек.", "Settings list is too large.");
        EN.put("Слишком большой ответ сервера.", "Server response is too large.");
        EN.put("Войдите в свой кабинет.", "Sign in to your account.");
        EN.put("Сервер недоступен. Попробуйте ещё раз.",
               "Server unavailable. Try again.");
        EN.put("VPN выключен", "VPN off");
        EN.put("Android не разрешил автозапуск. Откройте приложение и подключитесь вручную.",
               "Android did not allow automatic start. Open the app and connect manually.");
        EN.put("VPN-подключение", "VPN connection");
        EN.put("Срок доступа и продление", "Access term and renewal");
        EN.put("Подключаем VPN…", "Connecting VPN…");
        EN.put("Android не разрешил запустить VPN-службу. Проверьте разрешения приложения.",
               "Android did not allow the VPN service to start. Check app permissions.");
        EN.put("Подготавливаем защищённое подключение…",
               "Preparing secure connection…");
        EN.put("Сервер готовит подключение. Попробуйте снова чуть позже.",
               "The server is preparing your connection. Try again shortly.");
        EN.put("Сейчас нет свободного подключения. Попробуйте позже.",
               "No connection is available now. Try again later.");
        EN.put("Время подключения истекло. Подключитесь снова.",
               "Connection timed out. Connect again.");
        EN.put("Подключение отменено", "Connection cancelled");
        EN.put("Сначала разрешите VPN-подключение в запросе Android.",
               "Allow the VPN connection in the Android prompt first.");
        EN.put("Android не разрешил создать VPN-интерфейс.",
               "Android did not allow the VPN interface to be created.");
        EN.put("В этой сборке отсутствует VPN-движок для устройства.",
               "This build does not include a VPN engine for this device.");
        EN.put("Проверяем соединение с VPN-сервером…",
               "Checking connection to the VPN server…");
        EN.put("Связь с сервером доступа потеряна. Подключитесь снова.",
               "Connection to the access server was lost. Connect again.");
        EN.put("Подключение завершено. Войдите и подключитесь снова.",
               "Connection ended. Sign in and connect again.");
        EN.put("VPN-движок остановился. Подключитесь повторно.",
               "VPN engine stopped. Connect again.");
        EN.put("Доступ больше недействителен. Обновите кабинет.",
               "Access is no longer valid. Refresh your account.");
        EN.put("Автозапуск не завершился за отведённое время.",
               "Automatic start timed out.");
        EN.put("Автозапуск не завершился вовремя. Откройте приложение и подключитесь вручную.",
               "Automatic start timed out. Open the app and connect manually.");
        EN.put("Автозапуск отменён", "Automatic start cancelled");
        EN.put("Не удалось запустить VPN. Обновите приложение и профиль.",
               "Could not start VPN. Update the app and profile.");
        // The quoted «Тариф и оплата» names another entry whose English value is "Plan and
        // payment", and the English sentence repeats that wording. The same holds for «Оплатить
        // доступ» in the next entries and "Pay for access". Editing one of those labels leaves
        // these sentences unchanged.
        EN.put("Срок доступа закончился. Откройте «Тариф и оплата» для продления.",
               "Access expired. Open Plan and payment to renew.");
        EN.put("Не удалось проверить срок доступа. Проверьте интернет и повторите подключение.",
               "Could not check the access term. Check your internet and connect again.");
        EN.put("Срок доступа закончился. Нажмите «Оплатить доступ».",
               "Access expired. Select Pay for access.");
        EN.put("Откройте приложение и нажмите «Оплатить доступ».",
               "Open the app and select Pay for access.");
        EN.put("Доступ заканчивается через ", "Access expires in ");
        EN.put(" мин.", " min.");
        EN.put("Для продления откройте приложение: Telegram и WhatsApp владельца — рядом с таймером.",
               "Open the app to renew: the owner's Telegram and WhatsApp are next to the timer.");
        EN.put("VPN-движок не смог запуститься на устройстве.",
               "VPN engine could not start on this device.");
        EN.put("VPN-движок не подтвердил готовность интерфейса. Попробуйте подключиться снова.",
               "VPN engine did not confirm the interface is ready. Connect again.");
        EN.put("VPN-движок остановился во время проверки подключения.",
               "VPN engine stopped while checking the connection.");
        EN.put("VPN-сервер не ответил. Проверьте интернет и повторите подключение.",
               "VPN server did not respond. Check your internet and connect again.");
        EN.put("Время проверки VPN-сервера истекло.",
               "VPN server check timed out.");
        EN.put("Некорректный ответ VPN-движка.",
               "Invalid VPN engine response.");
        EN.put("Сначала загрузите личный профиль в приложении.",
               "Load your personal profile in the app first.");
        EN.put("Отключить", "Disconnect");
        EN.put("Разрешение VPN отозвано Android",
               "Android revoked VPN permission");
        EN.put("Не удалось запустить VPN. Проверьте подключение и повторите.",
               "Could not start VPN. Check your connection and try again.");
        EN.put("Не удалось проверить срок доступа. Обновите кабинет и повторите подключение.",
               "Could not check the access term. Refresh your account and connect again.");
        EN.put("Без ограничения срока", "No expiry");
        EN.put("Обновите личный профиль перед подключением.",
               "Refresh your personal profile before connecting.");
        // Entries for the language setting itself. They are translated like any other text, so the
        // language chooser shows English labels whenever text is called with a code other than
        // "ru".
        EN.put("Язык приложения", "App language"); EN.put("Как в системе", "System default"); EN.put("Не удалось сохранить язык.", "Could not save language.");
        EN.put("Только на этом устройстве", "Only on this device"); EN.put("Приложения без VPN", "Apps without VPN"); EN.put("Выбранные приложения используют интернет оператора или Wi-Fi без VPN.", "Selected apps use your carrier or Wi-Fi connection without the VPN."); EN.put("Поиск приложения", "Search apps"); EN.put("Показать весь каталог", "Show entire catalog");
        EN.put("Все категории", "All categories"); EN.put("Банки и платежи", "Banks and payments"); EN.put("Госуслуги", "Government services"); EN.put("Здоровье", "Health"); EN.put("Музыка и видео", "Music and video"); EN.put("Недвижимость", "Real estate");
        EN.put("Покупки и объявления", "Shopping and classifieds"); EN.put("Продукты и доставка", "Groceries and delivery"); EN.put("Путешествия", "Travel"); EN.put("Работа", "Work"); EN.put("Связь", "Communications"); EN.put("Транспорт", "Transport"); EN.put("Учёба", "Education");
        // Keys containing %1$s or %2$d are format patterns. The lookup must run on the pattern
        // before String.format, because formatted output is never a key. The English values keep
        // the same positional placeholders and types, so the same arguments fit. Example: the
        // "Показано: %1$d …" pattern translated and formatted with 5 and 3 gives "Shown: 5 ·
        // Installed from catalog: 3".
        EN.put("Установлено · %1$s · %2$s", "Installed · %1$s · %2$s"); EN.put("Не установлено · %1$s · %2$s", "Not installed · %1$s · %2$s"); EN.put("Без VPN", "Bypasses VPN"); EN.put("По правилам VPN", "Uses VPN rules"); EN.put(" — без VPN", " — bypasses VPN"); EN.put("Показано: %1$d · Установлено из каталога: %2$d", "Shown: %1$d · Installed from catalog: %2$d"); EN.put("Приложения не найдены. Измените поиск или включите весь каталог.", "No apps found. Change your search or show the full catalog."); EN.put("Сохранение применится после переподключения VPN. Для отсутствующих приложений выбор сохранится. Android может сообщать, что VPN включён.", "Changes take effect after reconnecting the VPN. Choices for apps that are not installed are saved. Android may still report that the VPN is connected.");
        EN.put("Включая поддомены", "Including subdomains"); EN.put("Всегда через VPN", "Always through VPN"); EN.put("Выберите новый режим. Прежние правила пока сохранены.", "Choose a new mode. Your previous rules are kept for now."); EN.put("Добавить", "Add"); EN.put("Добавить только выбранный сайт", "Add only the selected site"); EN.put("Загружен предыдущий вариант. Сохраните и подтвердите, чтобы применить его при следующем подключении.", "The previous version is loaded. Save and confirm to apply it on the next connection."); EN.put("Итоговое направление: ", "Resulting route: ");
        EN.put("Каталог доступных сайтов", "Catalog of available sites"); EN.put("Личное исключение", "Personal exception"); EN.put("Личные правила: ", "Personal rules: "); EN.put("Настройки не сохранены. ", "Settings were not saved. "); EN.put("Настройки требуют проверки: ", "Settings need review: ");
        EN.put("Подтвердите изменение маршрутизации", "Confirm the routing change"); EN.put("Подтверждаю", "I confirm"); EN.put("Проверить и добавить", "Check and add"); EN.put("Сохранено. Применится при следующем подключении.", "Saved. It will apply on the next connection.");
        EN.put("Удалить", "Delete"); EN.put("Аккаунт изменился. Отчёт сохранён; его можно скопировать.", "The account changed. The report is saved; you can copy it."); EN.put("Главная", "Home"); EN.put("Диагностика", "Diagnostics"); EN.put("Не удалось поставить отчёт в очередь. Его можно скопировать.", "Could not queue the report. You can copy it."); EN.put("Не удалось прочитать личные правила. Обновите кабинет.", "Could not read personal rules. Refresh your account."); EN.put("Отчёт сохранён и ожидает отправки.", "The report is saved and waiting to be sent.");
        EN.put("Тариф", "Plan");
        // The arrow symbols and the double spaces around "·" are part of the key, so a caller must
        // pass this exact spacing to get the English hint.
        EN.put("◀ ▶ ▲ ▼ перемещение  ·  OK выбрать  ·  Назад вернуться",
               "◀ ▶ ▲ ▼ navigate  ·  OK select  ·  Back go back");
        EN.put("Почта, пароль",
               "Email, password");
        EN.put("Телефон, ТВ, компьютер",
               "Phone, TV, computer");
        // This is the last entry. Once the static block finishes, no code in this class writes to
        // the table again, so concurrent readers see a fixed map.
        EN.put("Написать в бота",
               "Message the bot");
    }

    /**
     * Returns "ru" or "en", never anything else. An explicit preference of either code wins over
     * the device language. Any other preference, including null, defers to the system language.
     */
    static String resolve(String preference, String systemLanguage) {
        // The literals are the receivers of equals, so a null preference compares false instead of
        // throwing.
        if ("ru".equals(preference) || "en".equals(preference)) return preference;
        // Worked cases: preference null with system "ru" gives "ru"; preference "en" with system
        // "ru" gives "en". Preference null with system "RU" or "de" gives "en", because only the
        // exact lower-case "ru" selects Russian and everything else, null included, falls to
        // English.
        return "ru".equals(systemLanguage) ? "ru" : "en";
    }

    /** True when the catalog knows an English form of this Russian text. */
    static boolean has(String value) {
        // The null check answers false without touching the map. has ignores any language. When it
        // returns false, text returns its input unchanged for every language. When it returns
        // true, text with a non-"ru" code gives the mapped English value.
        return value != null && EN.containsKey(value);
    }

    /**
     * Only the exact code "ru" is treated as Russian. "en", null and any unknown code all take the
     * English lookup, so passing the result of resolve keeps the choice to those two values.
     */
    static String text(String value, String language) {
        // A null value becomes an empty string in both languages, so the result can be
        // concatenated or displayed without a separate null check.
        if (value == null) return "";
        // Russian is returned as the very same reference with no lookup. Unknown strings,
        // fragments and already formatted text all pass through unchanged.
        if ("ru".equals(language)) return value;
        // A missing key falls back to the input itself, so untranslated text shows in Russian
        // rather than blank. Example: text("Подключаем…", "en") gives "Connecting…", but
        // text("Подключаем...", "en") with three periods returns "Подключаем..." unchanged.
        return EN.getOrDefault(value, value);
    }
}
