// Rewrites each <span data-birth-date="yyyy-MM-dd"> (a leading "~" marks an approximate date) to the age
// as of today. The page sets the words (ageYear ... ageHasWeddingAnniversary) on birthDate before it runs.
function birthDate() {
	var words = window.birthDate;
	var today = new Date();
	today = new Date(today.getFullYear(), today.getMonth(), today.getDate());
	var spans = document.querySelectorAll("span[data-birth-date]");
	var next = [];
	var nextDays = Infinity;
	for (var i = 0; i < spans.length; i++) {
		var span = spans[i];
		var text = span.getAttribute("data-birth-date");
		var approximately = text.charAt(0) == "~";
		var parts = text.replace("~", "").split("-");
		var born = new Date(parts[0], parts[1] - 1, parts[2]);
		var years = today.getFullYear() - born.getFullYear();
		var months = today.getMonth() - born.getMonth();
		var days = today.getDate() - born.getDate();
		if (days < 0) {
			months--;
			days += new Date(born.getFullYear(), born.getMonth() + 1, 0).getDate();
		}
		if (months < 0) {
			years--;
			months += 12;
		}
		var ageParts = [];
		if (years > 0) {
			ageParts.push(years + " " + (years == 1 ? words.ageYear : words.ageYears));
		}
		if (months > 0) {
			ageParts.push(months + " " + (months == 1 ? words.ageMonth : words.ageMonths));
		}
		if (days > 0 || ageParts.length == 0) {
			ageParts.push(days + " " + (days == 1 ? words.ageDay : words.ageDays));
		}
		var age = ageParts.pop();
		if (ageParts.length > 0) {
			age = ageParts.join(", ") + " " + words.ageAnd + " " + age;
		}
		if (approximately) {
			age = "~" + age;
		}
		if (months == 0 && days == 0) {
			age += " " + (span.getAttribute("data-marriage-date") ? words.ageHasWeddingAnniversary : words.ageHasBirthDay);
		}
		var markNext = span.getAttribute("data-mark-next");
		span.textContent = markNext ? " (" + age + ")" : age;
		if (markNext && (months != 0 || days != 0)) {
			var birthDay = new Date(today.getFullYear(), born.getMonth(), born.getDate());
			if (birthDay < today) {
				birthDay.setFullYear(today.getFullYear() + 1);
			}
			var daysToBirthDay = Math.round((birthDay - today) / 86400000);
			if (daysToBirthDay < nextDays) {
				next = [];
				nextDays = daysToBirthDay;
			}
			if (daysToBirthDay == nextDays) {
				next.push(span);
			}
		}
	}
	for (var j = 0; j < next.length; j++) {
		next[j].textContent = next[j].textContent.slice(0, -1) + " " + words.ageNextBirthDay + ")";
	}
}
