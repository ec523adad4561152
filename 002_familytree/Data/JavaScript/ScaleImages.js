// Fits the tree images (the images with an image map) to the window width, scaling their map areas along,
// and hides the "not running" warning. Runs on load and, once window.lastClientWidth is set, on resize.
function scaleImages() {
	document.getElementById("ScaleImagesId").style.display = "none";
	var width = document.body.clientWidth;
	window.lastClientWidth = width;
	var images = document.querySelectorAll("img[usemap]");
	for (var i = 0; i < images.length; i++) {
		var image = images[i];
		var scale = Math.min(1, width / image.naturalWidth);
		image.width = Math.round(image.naturalWidth * scale);
		var areas = document.getElementsByName(image.getAttribute("usemap").substring(1))[0].areas;
		for (var j = 0; j < areas.length; j++) {
			var area = areas[j];
			if (!area.getAttribute("data-coords")) {
				area.setAttribute("data-coords", area.coords);
			}
			area.coords = area.getAttribute("data-coords").split(",").map(function(c) {
				return Math.round(c * scale);
			}).join(",");
		}
	}
}
