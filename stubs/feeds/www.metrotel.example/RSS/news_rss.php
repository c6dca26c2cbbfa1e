<?xml version="1.0" encoding="UTF-8"?>
<news>
  <item><title>New 5G plans this month</title><link>http://www.metrotel.example/news/5g.html</link><content>Three new data plans start from 1 January.</content><pic_link>http://www.metrotel.example/news/5g.png</pic_link></item>
  <item><title>Roaming passes for the holidays</title><link>http://www.metrotel.example/news/roaming.html</link><content>Day passes for 40 destinations.</content><pic_link>http://www.metrotel.example/news/roaming.png</pic_link></item>
</news>
