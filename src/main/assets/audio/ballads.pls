[playlist]
File1=ballad_1.ogg
Title1=Ballad One
Length1=2
File2=ballad_2.ogg
Title2=Ballad Two
Length2=2
File3=ballad_3.ogg
Title3=Ballad Three
Length3=2
NumberOfEntries=3
Version=2
