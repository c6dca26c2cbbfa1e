<?xml version="1.0" encoding="UTF-8"?>
<apps>
  <item><app_name>Bus ETA</app_name><app_icon_link>http://www.metrotel-android.example/icons/bus.png</app_icon_link><app_link>http://www.metrotel-android.example/apps/bus</app_link></item>
  <item><app_name>Tides</app_name><app_icon_link>http://www.metrotel-android.example/icons/tides.png</app_icon_link><app_link>http://www.metrotel-android.example/apps/tides</app_link></item>
  <item><app_name>Notes</app_name><app_icon_link>http://www.metrotel-android.example/icons/notes.png</app_icon_link><app_link>http://www.metrotel-android.example/apps/notes</app_link></item>
</apps>
