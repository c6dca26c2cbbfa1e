<?xml version="1.0" encoding="UTF-8"?>
<items>
  <item><date>2027-01-01</date><info_can>祭祀</info_can><info_cant>動土</info_cant><holiday>1</holiday><dayname>一月一日</dayname></item>
  <item><date>2027-02-06</date><info_can>祭祀 祈福</info_can><info_cant>破土</info_cant><holiday>1</holiday><dayname>農曆年初一</dayname></item>
  <item><date>2027-02-08</date><info_can>會親友</info_can><info_cant>開市</info_cant><holiday>1</holiday><dayname>農曆年初三</dayname></item>
</items>
