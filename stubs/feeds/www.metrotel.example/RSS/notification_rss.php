<?xml version="1.0" encoding="UTF-8"?>
<notification>
  <version>2</version>
  <message>A new widget version is available</message>
  <link>http://www.metrotel.example/widget.html</link>
</notification>
