<?xml version="1.0" encoding="UTF-8"?>
<promotion>
  <message>Year-end offer: double data</message>
  <message2>for new 5G plans until 31 Dec</message2>
  <link>http://www.metrotel.example/offer.html</link>
</promotion>
